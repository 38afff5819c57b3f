/*
 * Credential service error built from a message, a message and a cause, or a cause alone.
 */
package com.pelsavio.ds.comms;

public class X509CertificateNotFoundException extends CredentialServiceException {
    public X509CertificateNotFoundException(String msg) {
        super(msg);
    }

    public X509CertificateNotFoundException(String msg, Throwable t) {
        super(msg, t);
    }

    public X509CertificateNotFoundException(Throwable t) {
        super(t);
    }
}
