/*
 * Checked base exception for provisioning failures with a message and optional cause; the
 * availability and provision exceptions extend it.
 */
package com.pelsavio.ds.xdr.provision.exception;

public class ProvisionBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProvisionBaseException(String message) {
        super(message);
    }

    public ProvisionBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
