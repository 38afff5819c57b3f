/*
 * Checked exception with a message and an optional cause, declared by the telemetry setup and
 * status methods.
 */
package com.pelsavio.ds.dstelemetry.exception;

public class DSTelemetryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DSTelemetryException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public DSTelemetryException(String message) {
		super(message);
	}
}
