/*
 * Checked provisioning exception that the provision handler's allow and disallow methods declare
 * for failures to enable or disable the service.
 */
package com.pelsavio.ds.xdr.provision.exception;

public class XDRAvailabilityException extends ProvisionBaseException {
    private static final long serialVersionUID = 1L;

    public XDRAvailabilityException(String message) {
        super(message);
    }

    public XDRAvailabilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
