package fr.belmerix.gind.interpretationconfigs;

public class UndeployFault extends Exception {

	/**
	 * No fault info is carried; the callers pass null for it.
	 */
	public UndeployFault(String message, Object faultInfo, Throwable cause) {
		super(message, cause);
	}
}
