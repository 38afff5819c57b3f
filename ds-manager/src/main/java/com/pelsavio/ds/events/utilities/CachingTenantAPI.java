/*
 * Wraps another ITenantAPI and caches its per-tenant event storage properties, keyed by tenant id
 * and prefix, for four hours after each write. Reads go through the cache and reach the wrapped
 * API only on a miss, which also increments a metrics counter. Set and delete write to the wrapped
 * API first, then update or invalidate the matching cache entry. Tenants with no properties get
 * one shared default instance, and the remaining calls pass straight through.
 */
package com.pelsavio.ds.events.utilities;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.api.TenantEventStorageProperties;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * get tenant event database information. Cache it to save a lookup per event
 * received
 */
public class CachingTenantAPI implements ITenantAPI {
    /**
     * Entries expire this many minutes after being written, whether or not they are read; 240
     * minutes is four hours.
     */
    private final static int CACHE_LIFE_MINUTES = 240;
    private ITenantAPI api;
    private Cache<TenantEventKey, TenantEventStorageProperties> tenantInfo;

    /**
     * put throws, so nothing can be added through put to the default instance that every
     * unconfigured tenant shares. No other method is overridden here.
     */
    static class ReadOnlyTenantEventStorageProperties extends TenantEventStorageProperties {
        private static final long serialVersionUID = -124103065555186196L;

        @Override
        public Object put(Object k, Object v) {
            throw new UnsupportedOperationException();
        }
    }

    // default if there is no database info for tenant
    private static TenantEventStorageProperties dsmDB = new ReadOnlyTenantEventStorageProperties();

    private Counter cacheMiss;

    public CachingTenantAPI(final ITenantAPI api, MetricRegistry metricRegistry) {
        if (api == null)
            throw new IllegalArgumentException("null api");
        this.api = api;
        cacheMiss = metricRegistry
                .counter(MetricRegistry.name("events", "cachingTenantAPI", "cacheMiss"));

        tenantInfo = CacheBuilder.newBuilder()
                .expireAfterWrite(CACHE_LIFE_MINUTES, TimeUnit.MINUTES).recordStats().build();
    }

    @Override
    public TenantEventStorageProperties getTenantEventDBInfo(final Integer tenantId, String prefix)
            throws Exception {
        // Guava runs the loader only when the key is absent and caches what it returns. The cache
        // cannot hold null, so a null or empty result is replaced by the shared default. If the
        // loader throws, nothing is cached, and the caller receives the exception wrapped by
        // Guava.
        return tenantInfo.get(new TenantEventKey(tenantId, prefix), () -> {
            cacheMiss.inc();
            TenantEventStorageProperties props = api.getTenantEventDBInfo(tenantId, prefix);
            // if there are no tenant event properties (unconfigured tenants), then use the
            // dsm database
            if (props == null || props.size() == 0)
                return dsmDB;
            else
                return props;
        });
    }

    @Override
    public void deleteTenantEventDBInfo(Integer tenantId, String prefix) throws Exception {
        api.deleteTenantEventDBInfo(tenantId, prefix);
        // The backing delete runs first; if it throws, the cached entry stays until it expires.
        tenantInfo.invalidate(new TenantEventKey(tenantId, prefix));
    }

    @Override
    public List<String> getNewTenantEventOnlyDBTypes() throws Exception {
        return api.getNewTenantEventOnlyDBTypes();
    }

    @Override
    public void setTenantEventDBInfo(Integer tenantId, TenantEventStorageProperties props) throws Exception {
        api.setTenantEventDBInfo(tenantId, props);
        final String prefix = props.getPrefix();
        // The caller's props object itself is cached under its own prefix, so a later change to
        // that object shows in cached reads. getPrefix requires props to be non-null.
        tenantInfo.put(new TenantEventKey(tenantId, prefix), props);
    }

    @Override
    public int countTenantsUsingEventDB(final Integer dbid, final Integer maxCount) throws Exception {
        return api.countTenantsUsingEventDB(dbid, maxCount);
    }

    static class TenantEventKey {
        private final Integer tenantId;
        private final String prefix;

        protected TenantEventKey(Integer tenantId, String prefix) {
            this.tenantId = tenantId;
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            // Only for display: prefix "a1" with tenant 2 and prefix "a" with tenant 12 both print
            // "a12", yet equals tells them apart.
            return prefix + tenantId;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof TenantEventKey)) {
                return false;
            }
            TenantEventKey o = (TenantEventKey) other;
            if (!Objects.equals(this.tenantId, o.tenantId)) {
                return false;
            }
            if (!StringUtils.equals(this.prefix, o.prefix)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.tenantId, this.prefix);
        }
    }
}
