/*
 * Turns an AccessTypeException thrown during a request into a 403 Forbidden response whose body
 * carries the exception's message. The request headers injected by JAX-RS are handed to
 * ErrorMessageUtility together with the status and message.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.manager.core.security.AccessTypeException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class AccessTypeExceptionMapper implements ExceptionMapper<AccessTypeException>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse( AccessTypeException e )
    {
        return ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, e.getMessage(),  headers);
    }    
}
