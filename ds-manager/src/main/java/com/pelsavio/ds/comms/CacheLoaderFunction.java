package com.pelsavio.ds.comms;

// This interface is used for providing a cache loader implementation, that is a function that loads values into the cache. See
// GenericCommsCache for more details.
@FunctionalInterface
public interface CacheLoaderFunction<T, R> {
    /**
     * Throw CacheLoaderException to have it reach GenericCommsCache callers unwrapped.
     */
    R load(T key) throws CacheLoaderException;
}
