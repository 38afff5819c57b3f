package com.dranotix.manager.core.security;

/**
 * Thrown by Security when a sign-in uses a password that has expired and must be changed first.
 */
public class PasswordExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordExpiredException() {
        super();
    }

    public PasswordExpiredException(String message) {
        super(message);
    }

    public PasswordExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
