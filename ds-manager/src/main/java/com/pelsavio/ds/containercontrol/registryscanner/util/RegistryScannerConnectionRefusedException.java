/*
 * Wraps a java.net.ConnectException from makeRequest, keeping it as the cause and using the
 * generic failure message.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerConnectionRefusedException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerConnectionRefusedException() {
        super();
    }

    public RegistryScannerConnectionRefusedException(final Resource resource) {
        super(resource);
    }

    public RegistryScannerConnectionRefusedException(final Resource resource, Throwable cause) {
        super(resource, cause);
    }

    /**
     * Reports status 8, whatever resource or cause the instance holds.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 8;
    }
}
