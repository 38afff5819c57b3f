package com.pelsavio.ds.api;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(CacheControlFilter.PRIORITY_RUN_LAST)
public class CacheControlFilter implements ContainerResponseFilter {
    /**
     * Priority value given to JAX-RS to place this filter among the other response filters.
     */
    public static final int PRIORITY_RUN_LAST = 6000;

    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String PRAGMA = "Pragma";

    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // The old values are removed first because add appends, so keeping them would send the old
        // and new directives together.
        if (responseContext.getHeaders().containsKey(CACHE_CONTROL)) {
            responseContext.getHeaders().remove(CACHE_CONTROL);
        }

        if (responseContext.getHeaders().containsKey(PRAGMA)) {
            responseContext.getHeaders().remove(PRAGMA);
        }

        responseContext.getHeaders().add(CACHE_CONTROL, "no-cache,no-store");
        responseContext.getHeaders().add(PRAGMA, "no-cache");
    }
}
