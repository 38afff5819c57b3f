/*
 * Maps a JAX-RS NotFoundException to a 404 response whose text comes from a resource in the API
 * plugin namespace.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<NotFoundException> {

    @Override
    public Response toResponse(NotFoundException e) {
        // Always rendered in US English whatever the caller's locale, with "Invalid URL" as its
        // one argument; the exception's own message is not used.
        String message = new Resource(APIPlugin.NAMESPACE, "error.exception.notFound", new Object[]{"Invalid URL"}).getString(Locale.US);
        return ErrorMessageUtility.createResponse(Response.Status.NOT_FOUND, message);
    }
}
