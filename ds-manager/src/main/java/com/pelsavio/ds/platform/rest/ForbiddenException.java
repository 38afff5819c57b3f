/*
 * Carries a ready-made 403 response built by ErrorMessageUtility. Its two factories look up a
 * message in the CNS namespace, in the provider's locale, with no arguments.
 * MultiTenantNotLicensedException extends this class, so it shares the same status.
 */
package com.pelsavio.ds.platform.rest;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * {@link WebApplicationException} that will come as a response with HTTP error number 403
 *
 */
public class ForbiddenException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * The constructor is public so subclasses and callers can supply their own already-localized
     * text.
     */
    public ForbiddenException(final String message) {
        super(ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, message));
    }

    /**
     * Looks up message key error.tenant.multiTenantIsNotReady.
     */
    public static ForbiddenException createMultiTenantIsNotReadyException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenant.multiTenantIsNotReady");
        return new ForbiddenException(errorString);
    }

    /**
     * Looks up message key error.restAPI.forbidden, which is a general denial with no details.
     */
    public static ForbiddenException createNotPermittedException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.restAPI.forbidden");
        return new ForbiddenException(errorString);
    }
}
