/*
 * ImportException subtype built from a cause, with or without message arguments, passed unchanged
 * to the parent constructor.
 */
package com.pelsavio.ds.utils.exceptions;

public class ImportSingleObjectException extends ImportException {

    private static final long serialVersionUID = 1L;

    public ImportSingleObjectException(final Throwable cause) {
        super(cause);
    }
    
    public ImportSingleObjectException(final Throwable cause, final Object[] args) {
        super(cause, args);
    }

}
