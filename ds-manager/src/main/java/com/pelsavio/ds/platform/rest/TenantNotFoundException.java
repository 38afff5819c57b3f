/*
 * Not-found exception for tenants, normally built through one of two static factories that produce
 * a localized message from the provider.
 */
package com.pelsavio.ds.platform.rest;

import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

public class TenantNotFoundException extends NotFoundException
{
    private static final long serialVersionUID = 1L;

    public TenantNotFoundException(String message)
    {
        super(message);
    }
    
    /**
     * For a tenant known by name: the name is passed as the message's single format argument.
     */
    public static TenantNotFoundException createTenantNotFoundException(ITimeZoneAndLocaleProvider provider, String tenantName)
    {
        String errorString = PlatformResources.ERROR_TENANT_NAME_DOES_NOT_EXIST.format(provider, new Object[]{tenantName});
        return new TenantNotFoundException(errorString);
    }
    
    /**
     * For when no name is available, such as a lookup by ID. The message takes no arguments, so it
     * is read with getString rather than format.
     */
    public static TenantNotFoundException createTenantNotFoundException(ITimeZoneAndLocaleProvider provider)
    {
        String errorString = PlatformResources.ERROR_TENANT_ID_DOES_NOT_EXIST.getString(provider);
        return new TenantNotFoundException(errorString);
    }
}
