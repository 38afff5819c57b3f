package com.dranotix.manager.core.security;

/**
 * Thrown by Security when the administrator's role does not allow the kind of access asked for (GUI or web service).
 */
public class AccessTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessTypeException() {
        super();
    }

    public AccessTypeException(String message) {
        super(message);
    }

    public AccessTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
