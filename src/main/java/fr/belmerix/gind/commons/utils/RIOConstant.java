package fr.belmerix.gind.commons.utils;

public class RIOConstant {
	/** Folder of the resources used by the interpretation configs, relative to the working directory. */
	public static final String RESOURCES_FOLDER = "resources";
}
