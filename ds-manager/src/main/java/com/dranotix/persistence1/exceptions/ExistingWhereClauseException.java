/*
 * An unchecked exception built from a message, a cause or both, so callers need not declare it.
 */
package com.dranotix.persistence1.exceptions;

public class ExistingWhereClauseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public ExistingWhereClauseException(String message) {
		super(message);
	}
	
	public ExistingWhereClauseException(Throwable cause) {
		super(cause);
	}
	
	public ExistingWhereClauseException(String message, Throwable cause) {
		super(message, cause);
	}
}
