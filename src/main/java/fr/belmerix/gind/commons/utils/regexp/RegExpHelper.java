package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

	/**
	 * Each character outside [A-Za-z0-9_] becomes '_': "my collab-1" gives "my_collab_1".
	 */
	public static String toRegexFriendlyName(String name) {
		return name.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
