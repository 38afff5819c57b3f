package com.dranotix.manager.core.security;

/**
 * Thrown by Security when a session has been idle, or open, longer than the timeouts allow.
 */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
