/*
 * Credential-service failure when fetching agent bootstrap certificates, built from a message or a
 * cause.
 */
package com.pelsavio.ds.comms;

public class BootstrapCredentialsException extends CredentialServiceException {

    public BootstrapCredentialsException(String msg) {
        super(msg);
    }

    public BootstrapCredentialsException(Throwable t) {
        super(t);
    }
}
