package fr.belmerix.gind.interpretationconfigs;

public class GetInterpretationConfigFault extends Exception {

	/**
	 * No fault info is carried; the callers pass null for it.
	 */
	public GetInterpretationConfigFault(String message, Object faultInfo, Throwable cause) {
		super(message, cause);
	}
}
