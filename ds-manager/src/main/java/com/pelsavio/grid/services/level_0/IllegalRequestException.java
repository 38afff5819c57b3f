package com.pelsavio.grid.services.level_0;

import org.apache.axis.AxisFault;

/**
 * Fault of the grid's level-0 services: the request's arguments (credentials, parameters) are not valid.
 */
public class IllegalRequestException extends AxisFault {

    private static final long serialVersionUID = 1L;

    public IllegalRequestException() {
        super();
    }

    public IllegalRequestException(String message) {
        super(message);
    }

    public IllegalRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
