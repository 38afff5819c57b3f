/*
 * Wraps an InterruptedIOException from makeRequest, which includes socket and connect timeouts,
 * and uses the generic failure message.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerInterruptedIOException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerInterruptedIOException() {
        super();
    }

    public RegistryScannerInterruptedIOException(final Resource resource) {
        super(resource);
    }

    public RegistryScannerInterruptedIOException(final Resource resource, Throwable cause) {
        super(resource, cause);
    }

    /**
     * Reports status 7 for every instance.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 7;
    }
}
