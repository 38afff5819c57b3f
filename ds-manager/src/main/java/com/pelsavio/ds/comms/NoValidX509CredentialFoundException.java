package com.pelsavio.ds.comms;

/**
 * Exception thrown by an ICredentialsService when all credentials found do not provide
 * secure communications via TLS.
 */
public class NoValidX509CredentialFoundException extends CredentialServiceException {

    /**
     * Carries a cause, or a message through the other constructor.
     */
    public NoValidX509CredentialFoundException(Throwable t) {
        super(t);
    }

    public NoValidX509CredentialFoundException(String msg) {
        super(msg);
    }
}
