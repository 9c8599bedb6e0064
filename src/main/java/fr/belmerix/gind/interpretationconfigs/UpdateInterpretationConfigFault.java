package fr.belmerix.gind.interpretationconfigs;

public class UpdateInterpretationConfigFault extends Exception {

	/**
	 * No fault info is carried; the callers pass null for it.
	 */
	public UpdateInterpretationConfigFault(String message, Object faultInfo, Throwable cause) {
		super(message, cause);
	}
}
