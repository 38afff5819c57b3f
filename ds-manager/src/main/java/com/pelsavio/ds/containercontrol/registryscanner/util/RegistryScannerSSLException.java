/*
 * Wraps an SSLException from makeRequest; the message key is the invalid-certificate one when the
 * cause is a CertificateException, and generic otherwise.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.platform.objects.Resource;

public class RegistryScannerSSLException extends RegistryScannerConnectionException {
    private static final long serialVersionUID = 1L;

    public RegistryScannerSSLException() {
        super();
    }

    public RegistryScannerSSLException(final Resource resource) {
        super(resource);
    }

    public RegistryScannerSSLException(final Resource resource, Throwable cause) {
        super(resource, cause);
    }

    /**
     * Status 9 for both message variants.
     */
    @Override
    public Integer getRegistryScannerStatus() {
        return 9;
    }
}
