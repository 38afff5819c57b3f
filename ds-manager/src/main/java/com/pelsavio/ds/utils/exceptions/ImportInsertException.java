/*
 * ImportException subtype built from a cause, with or without message arguments, passed unchanged
 * to the parent constructor.
 */
package com.pelsavio.ds.utils.exceptions;

public class ImportInsertException extends ImportException {

    private static final long serialVersionUID = 1L;

    public ImportInsertException(final Throwable cause) {
        super(cause);
    }
    
    public ImportInsertException(final Throwable cause, final Object[] args) {
        super(cause, args);
    }

}
