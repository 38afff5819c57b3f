/*
 * Exception for a 429 response, built by mapErrorStatusToException with the too-many-requests
 * message key.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionTooManyRequestsException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionTooManyRequestsException() {
        super();
    }

    public RegistryScannerConnectionTooManyRequestsException(final Resource resource) {
        super(resource);
    }

    /**
     * Status 13, shared with the 503 case, so the status alone cannot tell the two apart.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 13;
    }
}
