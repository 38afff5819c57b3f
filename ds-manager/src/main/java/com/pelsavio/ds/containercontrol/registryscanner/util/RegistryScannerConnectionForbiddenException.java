/*
 * Exception for a 403 response, raised by mapErrorStatusToException with the forbidden message
 * key.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionForbiddenException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionForbiddenException() {
        super();
    }

    public RegistryScannerConnectionForbiddenException(final Resource resource) {
        super(resource);
    }

    /**
     * Reports status 4 for every instance, whatever its resource.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 4;
    }
}
