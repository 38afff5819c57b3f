/*
 * Exception for a 503 response, built by mapErrorStatusToException with the service-unavailable
 * message key.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionServiceUnavailableException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionServiceUnavailableException() {
        super();
    }

    public RegistryScannerConnectionServiceUnavailableException(final Resource resource) {
        super(resource);
    }

    /**
     * Status 13, the same value as the too-many-requests exception.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 13;
    }
}
