package com.dranotix.manager.core.security;

/**
 * Thrown by Security when a request carries no session cookie, or the session it names no longer exists.
 */
public class CookieNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public CookieNotFoundException() {
        super();
    }

    public CookieNotFoundException(String message) {
        super(message);
    }

    public CookieNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
