/*
 * Checked base exception for registry scanner failures, carrying a localizable message Resource
 * and a numeric status that subclasses fix by overriding getRegistryScannerStatus.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

public class RegistryScannerConnectionException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Resource resource;
    private Integer status = null;

    /**
     * Without a resource, the generic failure message key is used.
     */
    public RegistryScannerConnectionException() {
        super();
        this.resource = new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerGenericFailure");
    }

    public RegistryScannerConnectionException(Resource resource) {
        this.resource = resource;
    }

    public RegistryScannerConnectionException(Resource resource, Throwable cause) {
        super(cause);
        this.resource = resource;
    }

    /**
     * Only this constructor sets status; all others leave it null.
     */
    public RegistryScannerConnectionException(Resource resource, Throwable cause, Integer status) {
        super(cause);
        this.resource = resource;
        this.status = status;
    }

    /**
     * The localized text comes from the resource, not from the Throwable message or the cause.
     */
    public String getMessage(Locale locale) {
        return this.resource.getString(locale);
    }

    public Resource getResource() {
        return this.resource;
    }

    /**
     * A null status falls back to 2, the same value reported for generic I/O failures.
     */
    public Integer getRegistryScannerStatus() {
        if(status != null) {
            return status;
        }
        return 2;
    }
}
