package com.pelsavio.grid.services.level_0;

import org.apache.axis.AxisFault;

/**
 * Fault of the grid's level-0 services: the caller is not signed in or may not make the call.
 */
public class AuthenticationException extends AxisFault {

    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
