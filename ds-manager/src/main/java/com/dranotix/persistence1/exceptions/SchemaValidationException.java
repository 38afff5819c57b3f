package com.dranotix.persistence1.exceptions;

/**
 * Thrown when the persistent classes' schema definitions break a rule of a supported database
 * (name lengths, sizes, indexes), or when validation itself fails.
 */
public class SchemaValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SchemaValidationException(String message) {
		super(message);
	}

	public SchemaValidationException(Throwable cause) {
		super(cause);
	}
}
