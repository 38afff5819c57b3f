package com.dranotix.manager.core.security;

/**
 * Thrown by Security when a sign-in would open more sessions than the administrator may hold at once.
 */
public class MaxSessionsException extends Exception {

    private static final long serialVersionUID = 1L;

    public MaxSessionsException() {
        super();
    }

    public MaxSessionsException(String message) {
        super(message);
    }

    public MaxSessionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
