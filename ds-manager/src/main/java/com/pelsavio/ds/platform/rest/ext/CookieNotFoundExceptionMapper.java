/*
 * Maps CookieNotFoundException to a 403 Forbidden response carrying the exception's message, which
 * is passed on as it is, together with the injected request headers, to ErrorMessageUtility.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.manager.core.security.CookieNotFoundException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class CookieNotFoundExceptionMapper implements ExceptionMapper<CookieNotFoundException>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse( CookieNotFoundException e )
    {
        return ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, e.getMessage(),  headers);
    }    
}
