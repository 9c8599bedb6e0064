package fr.belmerix.gind.interpretationconfigs;

public class DeployFault extends Exception {

	/**
	 * No fault info is carried; the callers pass null for it.
	 */
	public DeployFault(String message, Object faultInfo, Throwable cause) {
		super(message, cause);
	}
}
