/*
 * Maps AuthorizationException to a 403 Forbidden response built by ErrorMessageUtility with the
 * injected request headers, using the exception's own message when it has one.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.manager.core.command.AuthorizationException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class AuthorizationExceptionMapper implements ExceptionMapper<AuthorizationException>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse( AuthorizationException e )
    {
        String msg = e.getMessage();
        // A null or empty message falls back to a fixed permission-denied sentence, so the error
        // body is never blank.
        if (msg == null || msg.isEmpty())
            return ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, "You do not have permission to perform this action.",  this.headers);
        else
            return ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, msg,  this.headers);
    }    
}
