package com.pelsavio.manager.core.cloud.exceptions;

/**
 * The cloud provider presented a certificate the manager does not trust. The cause's message is
 * "CERTIFICATE=" followed by the Base64 form of that certificate, so it can be offered for import.
 */
public class CloudSSLException extends CloudException {
    private static final long serialVersionUID = 1L;

    public CloudSSLException(String message) {
        super(message);
    }

    public CloudSSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
