/*
 * A RuntimeException carrying a message and, optionally, a cause, so callers need not declare it.
 */
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

	public UncheckedException(String message) {
		super(message);
	}

	public UncheckedException(String message, Throwable cause) {
		super(message, cause);
	}
}
