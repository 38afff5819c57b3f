/*
 * A checked exception that carries only a message, with no cause or other fields.
 */
package com.pelsavio.ds.events.api.exceptions;

public class DatabaseAlreadyExistsException extends Exception {
    private static final long serialVersionUID = 1L;

    public DatabaseAlreadyExistsException(String message) {
        super(message);
    }
}
