/*
 * Carries a ready-made 404 response built by ErrorMessageUtility. Its factories format a message
 * from the CNS namespace in the provider's locale, with the missing object's id inserted as the
 * only argument.
 */
package com.pelsavio.ds.platform.rest;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * {@link WebApplicationException} that will result in a 404 Error
 *
 */
public class NotFoundException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(ErrorMessageUtility.createResponse(Response.Status.NOT_FOUND, message));
    }

    /**
     * The host id is the single format argument. For example, an id of 42 is placed wherever the
     * pattern for error.restAPI.hostObjectNotFoundWithId puts its first argument.
     */
    public static NotFoundException createHostNotFoundException(ITimeZoneAndLocaleProvider provider, Integer hostId) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.format("error.restAPI.hostObjectNotFoundWithId", new Object[] { hostId });
        return new NotFoundException(errorString);
    }

    /**
     * Same pattern as above, using key error.restAPI.securityProfileObjectNotFound with the
     * security profile id as the single argument.
     */
    public static NotFoundException createSecurityProfileNotFoundException(ITimeZoneAndLocaleProvider provider, Integer securityProfileId) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.format("error.restAPI.securityProfileObjectNotFound", new Object[] { securityProfileId });
        return new NotFoundException(errorString);
    }
}
