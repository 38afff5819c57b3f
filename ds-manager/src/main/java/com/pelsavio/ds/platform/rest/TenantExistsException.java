/*
 * Signals that a tenant name is already in use. The static factory builds the localized message
 * from the provider's locale settings, with the tenant name as its single format argument, so
 * callers need not assemble the text.
 */
package com.pelsavio.ds.platform.rest;

import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

public class TenantExistsException extends ObjectExistsException
{
    private static final long serialVersionUID = 1L;

    public TenantExistsException(String message)
    {
        super(message);
    }

    public static TenantExistsException createTenantExistsException(ITimeZoneAndLocaleProvider provider, String tenantName)
    {
        String errorString = PlatformResources.ERROR_TENANT_NAME_IN_USE.format(provider, new Object[]{tenantName});
        return new TenantExistsException(errorString);
    }
}
