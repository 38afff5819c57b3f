package com.pelsavio.ds.platform.objects.mt;

/**
 * The database of a new tenant could not be created; the tenant is then removed rather than marked
 * for deletion.
 */
public class MTDatabaseCreateException extends MTException {
    private static final long serialVersionUID = 1L;

    public MTDatabaseCreateException(String message) {
        super(message);
    }

    public MTDatabaseCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
