/*
 * Exception for a 400 whose body reports an unknown-authority x509 certificate during an HTTP
 * request; it is built with the generic failure message.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerInvalidManagerCertificateException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerInvalidManagerCertificateException() {
        super();
    }

    public RegistryScannerInvalidManagerCertificateException(final Resource resource) {
        super(resource);
    }

    /**
     * Reports status 10 for every instance.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 10;
    }
}
