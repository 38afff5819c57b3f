/*
 * Subclass of CredentialServiceException whose constructors pass a message, a cause, or both to
 * the superclass unchanged.
 */
package com.pelsavio.ds.comms;

public class X509CredentialRetrievalFailureException extends CredentialServiceException {
    public X509CredentialRetrievalFailureException(String msg) {
        super(msg);
    }

    public X509CredentialRetrievalFailureException(String msg, Throwable t) {
        super(msg, t);
    }

    public X509CredentialRetrievalFailureException(Throwable t) {
        super(t);
    }
}
