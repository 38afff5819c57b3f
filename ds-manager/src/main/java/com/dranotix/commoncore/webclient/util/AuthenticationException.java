package com.dranotix.commoncore.webclient.util;

/**
 * The request has no valid session, or its user may not see what it asks for; the servlet sends
 * the user to sign in or to the permission denied page.
 */
public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
