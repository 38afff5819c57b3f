/*
 * Maps any SecurityException that reaches the REST layer to a 403 Forbidden error response
 * carrying the exception's message.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Convert SecurityException to response message.
 */
@Provider
public class SecurityExceptionMapper implements ExceptionMapper<SecurityException>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse(SecurityException e) {
        // The message goes to the client unchanged, together with the injected request headers.
        return ErrorMessageUtility.createResponse(Status.FORBIDDEN, e.getMessage(), headers);
    }
}
