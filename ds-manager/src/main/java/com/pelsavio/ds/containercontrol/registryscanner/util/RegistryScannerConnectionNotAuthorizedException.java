/*
 * Exception for a 401 response, raised by mapErrorStatusToException with the unauthorized message
 * key.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionNotAuthorizedException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionNotAuthorizedException() {
        super();
    }

    public RegistryScannerConnectionNotAuthorizedException(final Resource resource) {
        super(resource);
    }

    /**
     * Reports status 3 for every instance, whatever its resource.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 3;
    }
}
