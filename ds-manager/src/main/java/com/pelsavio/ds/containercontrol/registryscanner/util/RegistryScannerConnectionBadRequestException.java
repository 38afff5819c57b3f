/*
 * Exception for a 400 response that carries an x-api-notice header, raised by
 * mapErrorStatusToException with the incompatible-API-version message.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionBadRequestException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionBadRequestException() {
        super();
    }

    public RegistryScannerConnectionBadRequestException(final Resource resource) {
        super(resource);
    }


    /**
     * Fixed at 12, whatever the status field of the base class holds.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 12;
    }
}
