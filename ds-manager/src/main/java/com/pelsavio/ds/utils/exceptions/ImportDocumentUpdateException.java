/*
 * ImportException subtype built from a cause, with or without message arguments, each passed
 * unchanged to the parent.
 */
package com.pelsavio.ds.utils.exceptions;

public class ImportDocumentUpdateException extends ImportException {

    private static final long serialVersionUID = 1L;

    public ImportDocumentUpdateException(final Throwable cause) {
        super(cause);
    }
    
    public ImportDocumentUpdateException(final Throwable cause, final Object[] args) {
    	super(cause, args);
    }
}
