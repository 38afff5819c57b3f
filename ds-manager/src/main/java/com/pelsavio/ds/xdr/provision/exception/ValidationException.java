package com.pelsavio.ds.xdr.provision.exception;

/**
 * Thrown when settings needed for a provisioning request, such as the proxy, are invalid.
 */
public class ValidationException extends ProvisionBaseException {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
