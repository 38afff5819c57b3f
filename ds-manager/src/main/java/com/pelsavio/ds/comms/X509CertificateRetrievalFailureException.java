/*
 * Credential service error whose three constructors pass a message, a cause, or both straight to
 * CredentialServiceException.
 */
package com.pelsavio.ds.comms;

public class X509CertificateRetrievalFailureException extends CredentialServiceException {
    public X509CertificateRetrievalFailureException(String msg) {
        super(msg);
    }

    public X509CertificateRetrievalFailureException(String msg, Throwable t) {
        super(msg, t);
    }

    public X509CertificateRetrievalFailureException(Throwable t) {
        super(t);
    }
}
