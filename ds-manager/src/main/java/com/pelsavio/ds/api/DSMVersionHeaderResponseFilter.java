/*
 * Adds an X-DSM-Version header, made of the product name and a fixed build string, to responses
 * whose request carries a UserContext property. Requests without that property get no version
 * header.
 */
package com.pelsavio.ds.api;

import com.dranotix.manager.core.ProductInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
public class DSMVersionHeaderResponseFilter implements ContainerResponseFilter {

    private static final Log log = LogFactory.getLog(DSMVersionHeaderResponseFilter.class);

    /**
     * Computed once at class load, so later changes to the product name are not reflected in the
     * header.
     */
    private static String DSM_VERSION_HEADER = ProductInfo.getInstance().getProductName() + "/" + "20.0.198";

    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) {
        // Any failure, such as the property holding another type, is logged at info and swallowed,
        // so the response goes out without the header.
        try {
            UserContext context = (UserContext) requestContext.getProperty("com.pelsavio.ds.api.UserContext");
            if (context != null) {
                responseContext.getHeaders().add("X-DSM-Version", DSM_VERSION_HEADER);
            }
        } catch (Exception e) {
            log.info("Error trying to set response headers.", e);
        }
    }
}
