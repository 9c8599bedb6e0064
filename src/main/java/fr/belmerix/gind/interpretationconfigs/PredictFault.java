package fr.belmerix.gind.interpretationconfigs;

public class PredictFault extends Exception {

	/**
	 * No fault info is carried; the callers pass null for it.
	 */
	public PredictFault(String message, Object faultInfo, Throwable cause) {
		super(message, cause);
	}
}
