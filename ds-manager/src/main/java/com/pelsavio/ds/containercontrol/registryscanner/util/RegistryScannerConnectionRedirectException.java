/*
 * Exception for a 301, 302 or 307 response; its message resource carries the Location URL, or an
 * empty string.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionRedirectException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionRedirectException() {
        super();
    }

    public RegistryScannerConnectionRedirectException(final Resource resource) {
        super(resource);
    }

    /**
     * Reports status 11 for every instance.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 11;
    }
}
