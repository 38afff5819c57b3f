package com.pelsavio.ds.platform.objects.mt;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToLongFunction;

/**
 * One value per tenant (a tenant's share of a cache), dropped when it has not been used for the
 * stale time. The sizer tells how big a tenant's value is, for the cache size reports.
 *
 * @param <T> the value kept per tenant
 */
public class MultiTenantCache<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final long staleTimeMillis;
    private final transient ToLongFunction<T> sizer;
    private final Map<Integer, Entry<T>> entries = new ConcurrentHashMap<>();

    private static final class Entry<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        final T value;
        volatile long lastUsed = System.currentTimeMillis();

        Entry(T value) {
            this.value = value;
        }
    }

    public MultiTenantCache(String name, ToLongFunction<T> sizer) {
        this(name, -1, sizer);
    }

    /**
     * @param staleTimeMinutes how long an unused value is kept; -1 to keep it until it is cleared
     */
    public MultiTenantCache(String name, int staleTimeMinutes, ToLongFunction<T> sizer) {
        this.name = name;
        this.staleTimeMillis = staleTimeMinutes < 0 ? -1 : staleTimeMinutes * 60000L;
        this.sizer = sizer;
    }

    public String getName() {
        return name;
    }

    private Entry<T> live(TenantInfo tenantInfo) {
        Entry<T> e = entries.get(tenantInfo.getID());
        if (e == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (staleTimeMillis >= 0 && now - e.lastUsed > staleTimeMillis) {
            entries.remove(tenantInfo.getID(), e);
            return null;
        }
        e.lastUsed = now;
        return e;
    }

    /**
     * @return the tenant's value, or null when it has none or it went stale
     */
    public T get(TenantInfo tenantInfo) {
        Entry<T> e = live(tenantInfo);
        return e == null ? null : e.value;
    }

    public void put(TenantInfo tenantInfo, T value) {
        entries.put(tenantInfo.getID(), new Entry<>(value));
    }

    /**
     * @return the value the tenant already had (which stays), or null when this one was stored
     */
    public T putIfAbsent(TenantInfo tenantInfo, T value) {
        while (true) {
            Entry<T> existing = live(tenantInfo);
            if (existing != null) {
                return existing.value;
            }
            if (entries.putIfAbsent(tenantInfo.getID(), new Entry<>(value)) == null) {
                return null;
            }
        }
    }

    public void clear(TenantInfo tenantInfo) {
        entries.remove(tenantInfo.getID());
    }

    /**
     * @return the size of the tenant's value as the sizer gives it, 0 when it has none
     */
    public long getSize(TenantInfo tenantInfo) {
        Entry<T> e = entries.get(tenantInfo.getID());
        return (e == null || sizer == null) ? 0 : sizer.applyAsLong(e.value);
    }
}
