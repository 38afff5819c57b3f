package com.pelsavio.ds.platform.objects.mt;

/**
 * Anything that knows the tenant it works for: contexts and sessions.
 */
public interface ITenantInfoProvider {
    TenantInfo getTenantInfo();
}
