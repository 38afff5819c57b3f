package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pelsavio.ds.comms.metrics.CacheMetrics;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Expirable comms cache backed by a Guava CacheBuilder. This is a generic class that takes in a key, value pair, along with
 * a cache loader function and cache metrics object to update with the cache statistics.
 *
 * @param <T>
 *            - type of key for the cache, e.g. TenantIdentity
 * @param <U>
 *            - type of value for the cache, e.g. String (for cache storing agent GUIDs)
 */
public class GenericCommsCache<T, U> {

    private final LoadingCache<T, U> cache;
    private final CacheMetrics cacheMetrics;

    public GenericCommsCache(final CacheLoaderFunction<T, U> loader,
            CacheMetrics cacheMetrics,
            long expiryTime,
            TimeUnit unit,
            long maximumSize) {
        // Uses the system ticker. The other constructor accepts any Ticker, e.g. one from
        // CertificateAuthorityUtil.toTicker.
        this(loader, Ticker.systemTicker(), cacheMetrics, expiryTime, unit, maximumSize);
    }

    public GenericCommsCache(final CacheLoaderFunction<T, U> loader,
            Ticker ticker,
            CacheMetrics cacheMetrics,
            long expiryTime,
            TimeUnit unit,
            long maximumSize) {
        Preconditions.checkArgument(loader != null, "Cache loader cannot be null");
        Preconditions.checkArgument(ticker != null, "Clock ticker cannot be null");
        Preconditions.checkArgument(cacheMetrics != null, "Cache metrics cannot be null");

        // Entries expire expiryTime after they were loaded, however often they are read.
        // recordStats is required, or cache.stats() in get reports only zeros.
        this.cache = CacheBuilder.newBuilder()
                .ticker(ticker)
                .maximumSize(maximumSize)
                .expireAfterWrite(expiryTime, unit)
                .recordStats()
                .build(
                        new CacheLoader<T, U>() {
                            @Override
                            public U load(T identity) throws Exception {
                                // If the loader returns null, Guava throws
                                // InvalidCacheLoadException instead of caching the null.
                                return loader.load(identity);
                            }
                        });

        this.cacheMetrics = cacheMetrics;
    }

    /**
     * Gets a value of type U from the cache. If no value exists in the cache,
     * the cache will default to the cache loader provided at the time the cache was
     * constructed and subsequently store that value.
     *
     * @param key - the key of type T with which to lookup the value of type U
     * @return the value of type U, either from the cache or determined by the cache loader
     * @throws CacheLoaderException if and when the cache defaults to the cache loader, and the
     * cache loader throws that exception, it will be thrown straight to you
     * @throws ExecutionException if and when the cache cannot return the value, either from
     * cache or from the cache loader, an ExecutionException will be thrown
     */
    public U get(T key) throws CacheLoaderException, ExecutionException {
        try {
            // Unchecked loader exceptions arrive as UncheckedExecutionException and pass through
            // unchanged.
            return cache.get(key);
        } catch (ExecutionException execEx) {
            // The cause is unwrapped so callers see the loader's own CacheLoaderException.
            if (execEx.getCause() instanceof CacheLoaderException) {
                throw (CacheLoaderException) execEx.getCause();
            }
            throw execEx;
        } finally {
            // Runs in finally, so metrics are updated after hits, loads and failures alike.
            cacheMetrics.update(cache.stats());
        }
    }
}
