/*
 * Marks every response of this API deployment as deprecated when the servlet init parameter
 * version.deprecated is exactly "true".
 */
package com.pelsavio.ds.api;

import javax.servlet.ServletConfig;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class DeprecationFilter implements ContainerResponseFilter {

    @Context
    ServletConfig config;

    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) {

        // The comparison is case-sensitive, so "TRUE" or a missing parameter leaves responses
        // untouched. On a match, the status is overwritten with 299, and putSingle replaces any
        // earlier Deprecated header.
        if ("true".equals(config.getInitParameter("version.deprecated"))) {
            responseContext.getHeaders()
                    .putSingle("Deprecated", "This API version is deprecated please use a newer version");
            responseContext.setStatus(299);
        }

    }
}
