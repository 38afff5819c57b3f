package com.dranotix.manager.core;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TenantState;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The tenant cache: tenants whose database and data are made in advance (by the tenant
 * initialization job scheduler) for the cached locales, so that a new tenant of such a locale is
 * handed out at once. A cached tenant goes through the states CACHE_REQUIRES_INITIALIZATION (a
 * placeholder row), CACHE_INITIALIZING, CACHE_READY_FOR_USE and CACHE_ACTIVATING (taken by a new
 * tenant), after which tenant creation makes it CREATED. The settings tenant.cache.size (tenants
 * kept per locale, 0 = no cache) and tenant.cache.locales decide what is kept.
 */
public class TenantCacheFacade
{
    private static final Log log = LogFactory.getLog(TenantCacheFacade.class);

    /** The prefix of the names of placeholder tenants, which no real tenant gets. */
    public static final String PLACEHOLDER_NAME_PREFIX = "__cachedTenant_";

    /** A tenant initializing longer than this is taken to have failed and is deleted. */
    static final long MAX_INITIALIZATION_MILLIS = 60L * 60L * 1000L;

    private static final TenantCacheFacade facade = new TenantCacheFacade();

    /** When this node first saw each tenant initializing, by tenant ID. */
    private final Map<Integer, Long> initializingSince = new ConcurrentHashMap<Integer, Long>();

    /**
     * The locale a cached tenant is made for: a language and, optionally, a country. Its string
     * form ("en" or "en_US") is stored with the tenant and in the initialization job's flags.
     */
    public static class CacheKey
    {
        private final String language;
        private final String country;

        /** @param key a language ("en"), or a language and country ("en_US" or "en-US") */
        public CacheKey(String key)
        {
            String value = key == null ? "" : key.trim().replace('-', '_');
            int at = value.indexOf('_');
            if (at < 0)
            {
                this.language = value.toLowerCase(Locale.ENGLISH);
                this.country = "";
            }
            else
            {
                this.language = value.substring(0, at).toLowerCase(Locale.ENGLISH);
                this.country = value.substring(at + 1).toUpperCase(Locale.ENGLISH);
            }
        }

        public String getLanguage()
        {
            return language;
        }

        public String getCountry()
        {
            return country;
        }

        /** True when a tenant made for this key may be given to a tenant asking for other. */
        boolean serves(CacheKey other)
        {
            return language.equals(other.language) && (other.country.isEmpty() || country.equals(other.country));
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof CacheKey && toString().equals(o.toString());
        }

        @Override
        public int hashCode()
        {
            return toString().hashCode();
        }

        @Override
        public String toString()
        {
            return country.isEmpty() ? language : language + "_" + country;
        }
    }

    public static TenantCacheFacade getFacade()
    {
        return facade;
    }

    /** A name for a placeholder tenant that no other tenant has. */
    public static String getUniquePlaceHolderName()
    {
        return PLACEHOLDER_NAME_PREFIX + new GUIDGenerator().toString();
    }

    private static int getCacheSize()
    {
        return Math.max(0, DsmProperties.PROP_NAME_TENANT_CACHE_SIZE.getInt(ManagerGlobals.getProperties()));
    }

    /** The locales that tenants are kept for; none when the cache is off. */
    static Set<CacheKey> getCachedKeys()
    {
        Set<CacheKey> keys = new LinkedHashSet<CacheKey>();
        if (getCacheSize() == 0)
        {
            return keys;
        }
        String locales = (String) DsmProperties.PROP_NAME_TENANT_CACHE_LOCALES.getValue(ManagerGlobals.getProperties());
        if (locales != null)
        {
            for (String locale : locales.split(","))
            {
                if (!locale.trim().isEmpty())
                {
                    keys.add(new CacheKey(locale));
                }
            }
        }
        return keys;
    }

    /**
     * True when a new tenant of this locale may be taken from the cache: the cache keeps tenants
     * for the locale, and no activation codes are given (a cached tenant starts unlicensed, as a
     * trial does; activation codes need the full creation that activates them).
     */
    public boolean isCacheEligibleCreate(CacheKey key, String[] activationCodes)
    {
        if (activationCodes != null)
        {
            for (String code : activationCodes)
            {
                if (code != null && !code.trim().isEmpty())
                {
                    return false;
                }
            }
        }
        for (CacheKey cached : getCachedKeys())
        {
            if (cached.serves(key))
            {
                return true;
            }
        }
        return false;
    }

    private static Criteria inStates(TenantState... states)
    {
        Integer[] codes = new Integer[states.length];
        for (int i = 0; i < states.length; i++)
        {
            codes[i] = Integer.valueOf(states[i].getStateCode());
        }
        return new Criteria(Tenant.STATE.in(codes));
    }

    /**
     * Takes a ready tenant of the locale (on the database server, when one is given) out of the
     * cache by marking it CACHE_ACTIVATING, or null when there is none.
     */
    public Tenant getTenantForActivation(CacheKey key, Integer databaseServerID, ILimitedContext context) throws SQLException
    {
        try (T0Transaction transaction = context.beginT0Transaction())
        {
            for (Tenant tenant : TenantPeer.doSelectForUpdate(inStates(TenantState.CACHE_READY_FOR_USE), transaction))
            {
                if (!new CacheKey(tenant.getCacheKey()).serves(key))
                {
                    continue;
                }
                if (databaseServerID != null && databaseServerID.intValue() > 0 && !databaseServerID.equals(tenant.getDatabaseServerID()))
                {
                    continue;
                }
                tenant.setState(TenantState.CACHE_ACTIVATING);
                tenant.save(transaction);
                transaction.commit();
                return tenant;
            }
        }
        return null;
    }

    /**
     * The placeholder tenant with this ID, now marked CACHE_INITIALIZING, or null when it is not
     * waiting for initialization (another node took it, or it is gone).
     */
    public Tenant getTenantForInitialization(Integer tenantID, ILimitedContext context) throws SQLException
    {
        try (T0Transaction transaction = context.beginT0Transaction())
        {
            Criteria criteria = inStates(TenantState.CACHE_REQUIRES_INITIALIZATION);
            criteria.where(Where.AND, Tenant.TENANTID.eq(tenantID));
            List<Tenant> tenants = TenantPeer.doSelectForUpdate(criteria, transaction);
            if (tenants.isEmpty())
            {
                return null;
            }
            Tenant tenant = tenants.get(0);
            tenant.setState(TenantState.CACHE_INITIALIZING);
            tenant.save(transaction);
            transaction.commit();
            initializingSince.put(tenant.getTenantID(), Long.valueOf(System.currentTimeMillis()));
            return tenant;
        }
    }

    /**
     * Deletes the tenants that have been initializing for longer than an hour (counted from when
     * this node first saw them initializing): their initialization died with its node.
     */
    public void purgeStuckInitializingTenants(T0Transaction transaction) throws SQLException
    {
        long now = System.currentTimeMillis();
        Set<Integer> seen = new LinkedHashSet<Integer>();
        for (Tenant tenant : TenantPeer.doSelect(inStates(TenantState.CACHE_INITIALIZING), transaction))
        {
            seen.add(tenant.getTenantID());
            Long since = initializingSince.putIfAbsent(tenant.getTenantID(), Long.valueOf(now));
            if (since != null && now - since.longValue() > MAX_INITIALIZATION_MILLIS)
            {
                log.warn("Cached tenant " + tenant.getTenantID() + " has been initializing since " + new java.util.Date(since.longValue()) + "; it is deleted");
                tenant.markForDeletion(transaction, "Tenant cache initialization did not finish");
                initializingSince.remove(tenant.getTenantID());
            }
        }
        initializingSince.keySet().retainAll(seen);
    }

    /**
     * Adds placeholder tenants (CACHE_REQUIRES_INITIALIZATION) so that each cached locale has as
     * many tenants waiting, initializing or ready as the cache size asks for.
     */
    public void replenishCache(T0Transaction transaction) throws SQLException
    {
        Set<CacheKey> keys = getCachedKeys();
        if (keys.isEmpty())
        {
            return;
        }
        int size = getCacheSize();
        List<Tenant> cached = TenantPeer.doSelect(inStates(TenantState.CACHE_REQUIRES_INITIALIZATION,
                TenantState.CACHE_INITIALIZING, TenantState.CACHE_READY_FOR_USE), transaction);
        for (CacheKey key : keys)
        {
            int count = 0;
            for (Tenant tenant : cached)
            {
                if (key.equals(new CacheKey(tenant.getCacheKey())))
                {
                    count++;
                }
            }
            for (int i = count; i < size; i++)
            {
                createPlaceholder(key, transaction);
            }
        }
    }

    private static void createPlaceholder(CacheKey key, T0Session session) throws SQLException
    {
        Tenant tenant = new Tenant();
        tenant.setGuid(new GUIDGenerator().toString());
        tenant.setName(getUniquePlaceHolderName());
        tenant.setPassword(new GUIDGenerator().toString());
        tenant.setLanguage(key.getLanguage());
        tenant.setCountry(key.getCountry());
        tenant.setTimeZone(TimeZone.getDefault().getID());
        tenant.setAllModulesVisible(true);
        tenant.setHideUnlicensedModules(true);
        tenant.setCacheKey(key.toString());
        tenant.setState(TenantState.CACHE_REQUIRES_INITIALIZATION);
        tenant.save(session);
    }
}
