/*
 * Exception for a 404 response to the login action, which mapErrorStatusToException reports as an
 * incorrect URL.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionNotFoundException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionNotFoundException() {
        super();
    }

    public RegistryScannerConnectionNotFoundException(final Resource resource) {
        super(resource);
    }

    /**
     * Reports status 5 for every instance.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 5;
    }
}
