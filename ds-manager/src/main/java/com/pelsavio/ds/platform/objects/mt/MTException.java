package com.pelsavio.ds.platform.objects.mt;

/**
 * A multi-tenant operation (creating, configuring or removing a tenant) failed.
 */
public class MTException extends Exception {
    private static final long serialVersionUID = 1L;

    public MTException(String message) {
        super(message);
    }

    public MTException(String message, Throwable cause) {
        super(message, cause);
    }

    public MTException(Throwable cause) {
        super(cause);
    }
}
