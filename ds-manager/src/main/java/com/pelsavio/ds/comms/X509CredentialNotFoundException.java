/*
 * Credential service exception whose constructors take a message, a cause, or both, and pass them
 * to the parent class.
 */
package com.pelsavio.ds.comms;

public class X509CredentialNotFoundException extends CredentialServiceException {
    public X509CredentialNotFoundException(String msg) {
        super(msg);
    }

    public X509CredentialNotFoundException(String msg, Throwable t) {
        super(msg, t);
    }

    public X509CredentialNotFoundException(Throwable t) {
        super(t);
    }
}
