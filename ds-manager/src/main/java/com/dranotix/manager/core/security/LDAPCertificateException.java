package com.dranotix.manager.core.security;

/**
 * Thrown by Security when the directory server's certificate is not accepted when a directory account signs in.
 */
public class LDAPCertificateException extends Exception {

    private static final long serialVersionUID = 1L;

    public LDAPCertificateException() {
        super();
    }

    public LDAPCertificateException(String message) {
        super(message);
    }

    public LDAPCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
