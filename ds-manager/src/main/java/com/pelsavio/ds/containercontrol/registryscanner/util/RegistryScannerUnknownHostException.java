/*
 * Wraps an UnknownHostException from makeRequest, keeping it as the cause, and uses the generic
 * failure message.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerUnknownHostException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerUnknownHostException() {
        super();
    }

    public RegistryScannerUnknownHostException(final Resource resource) {
        super(resource);
    }

    public RegistryScannerUnknownHostException(final Resource resource, Throwable cause) {
        super(resource, cause);
    }

    /**
     * Status 6; the message key is generic, so this value is what marks an unknown host.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 6;
    }
}
