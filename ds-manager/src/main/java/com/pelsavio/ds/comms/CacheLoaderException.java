package com.pelsavio.ds.comms;

// This exceptions is used for disambiguating from unchecked exceptions thrown by Guava cache loaders
public class CacheLoaderException extends Exception {
    /**
     * A checked type, so GenericCommsCache.get can unwrap it from ExecutionException and rethrow
     * it as is.
     */
    public CacheLoaderException(String message) {
        super(message);
    }

    public CacheLoaderException(Throwable throwable) {
        super(throwable);
    }

    public CacheLoaderException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
