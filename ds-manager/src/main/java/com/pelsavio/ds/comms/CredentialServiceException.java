package com.pelsavio.ds.comms;

/**
 * Exception thrown by ICredentialService when an error occurs retrieving client credentials
 * from the service.
 */
public abstract class CredentialServiceException extends Exception {

    /**
     * Constructors are package-private, so subclasses must live in this package.
     */
    CredentialServiceException(String msg) {
        super(msg);
    }

    CredentialServiceException(String msg, Throwable t) {
        super(msg, t);
    }

    CredentialServiceException(Throwable t) {
        super(t);
    }
}
