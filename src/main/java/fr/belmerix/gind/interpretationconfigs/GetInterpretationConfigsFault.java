package fr.belmerix.gind.interpretationconfigs;

public class GetInterpretationConfigsFault extends Exception {

	/**
	 * No fault info is carried; the callers pass null for it.
	 */
	public GetInterpretationConfigsFault(String message, Object faultInfo, Throwable cause) {
		super(message, cause);
	}
}
