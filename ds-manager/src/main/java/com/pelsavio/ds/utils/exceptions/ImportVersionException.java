/*
 * ImportException subtype built from a cause, or from a message with arguments, passed unchanged
 * to the parent.
 */
package com.pelsavio.ds.utils.exceptions;

public class ImportVersionException extends ImportException {

    private static final long serialVersionUID = 1L;

    public ImportVersionException(final Throwable cause) {
        super(cause);
    }
    
    public ImportVersionException(final String message, final Object[] args) {
    	super(message, args);
    }


}
