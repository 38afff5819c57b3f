package com.pelsavio.ds.dstelemetry.exception;

/**
 * Thrown when a telemetry event is built with missing or invalid data; the event is then not
 * published.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(Throwable cause) {
		super(cause);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
