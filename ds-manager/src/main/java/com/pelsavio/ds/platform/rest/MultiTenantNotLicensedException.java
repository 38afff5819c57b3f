/*
 * A ForbiddenException subtype, so it produces status 403. Having its own type lets callers catch
 * the license case apart from other forbidden cases.
 */
package com.pelsavio.ds.platform.rest;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

public class MultiTenantNotLicensedException extends ForbiddenException {

    private static final long serialVersionUID = 1L;

    public MultiTenantNotLicensedException(String message) {
        super(message);
    }

    /**
     * Uses the same key as BadRequestException.createRestAPIMultiTenantLicenseExpiredException,
     * but here the locale comes from the provider and the status is 403.
     */
    public static MultiTenantNotLicensedException createMultiTenantNotLicensedException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenant.multiTenantLicenseExpired");
        return new MultiTenantNotLicensedException(errorString);
    }
    
}
