package com.dranotix.manager.core;

import com.dranotix.manager.core.db.Tenant;

/**
 * What tenant creation does with the tenant cache: a plain creation, the initialization of a
 * cached placeholder tenant, or the activation of a tenant taken ready from the cache.
 */
public class TenantCacheActionInfo
{
    public enum CacheAction
    {
        /** A new tenant, created and initialized now. */
        NOT_CACHE_WORK,
        /** A placeholder tenant of the cache gets its database and data, then waits in the cache. */
        INITIALIZING,
        /** A tenant initialized earlier is taken from the cache and given to its owner. */
        ACTIVATING
    }

    public final CacheAction action;

    /** The cached tenant being initialized or activated; null for NOT_CACHE_WORK. */
    public final Tenant tenant;

    public TenantCacheActionInfo(CacheAction action, Tenant tenant)
    {
        this.action = action;
        this.tenant = tenant;
    }
}
