/*
 * ImportException subtype whose constructors pass a cause, a message, or a message with arguments
 * straight to the parent.
 */
package com.pelsavio.ds.utils.exceptions;

public class ImportFormatException extends ImportException {

    private static final long serialVersionUID = 1L;

    public ImportFormatException(final Throwable cause) {
        super(cause);
    }

    public ImportFormatException(final String message) {
        super(message);
    }

    public ImportFormatException(final String message, final Object[] args) {
        super(message, args);
    }
}
