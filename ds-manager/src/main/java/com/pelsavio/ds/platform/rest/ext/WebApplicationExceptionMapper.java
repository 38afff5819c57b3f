/*
 * Turns a WebApplicationException into the response sent to the client. A response that already
 * has a body passes through unchanged. One without a body gets an error body built from its status
 * and the exception's message, except that a NotFoundException caused by a NumberFormatException
 * becomes 400. Statuses of 500 and up are logged with the request path.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convert a web app exception to the appropriate response.
 */

@Provider
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException>
{
    private static final Log log = LogFactory.getLog(WebApplicationExceptionMapper.class);

    @Context
    private HttpHeaders headers;
    
    @Context
    private UriInfo uriInfo;

    @Override
    public Response toResponse(WebApplicationException e)
    {
        // With no Response there is no status to reuse, so a 500 with an empty message is sent.
        if (e.getResponse() == null)
        {
            log.error("Attempt to map an exception with no Response", e);
            return ErrorMessageUtility.createResponse(Status.INTERNAL_SERVER_ERROR, "", headers);
        }
        if (e.getResponse().getStatus() >= 500) {
            log.error("REST API method at " + uriInfo.getPath() + " encountered error", e);
        }
        if(e.getResponse().getEntity() == null)
        {
            // The response has no body, so build an error message for it.
            
            if (e instanceof NotFoundException && e.getCause() instanceof NumberFormatException) {
                    // A number that fails to parse, such as an id given as text, would otherwise
                    // reach the client as a 404. Here it becomes a 400, with the parse error's
                    // text appended.
                    return ErrorMessageUtility.createResponse(Status.BAD_REQUEST,
                            "Your request could not be parsed. Review the URL and request content. " + e.getCause().getMessage(),
                            headers);
            }
            
            return ErrorMessageUtility.createResponse(e.getResponse().getStatus(), e.getMessage(), headers);
        }
        return e.getResponse();
    }
}
