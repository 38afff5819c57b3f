/*
 * Fallback mapper for any Exception that no more specific mapper handles. It logs the failure with
 * the request path and returns a 500. The client sees the real exception message only in developer
 * mode; otherwise it gets a fixed generic text, and the details stay in the log.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
public class AllExceptionMapper implements ExceptionMapper<Exception>
{
    @Context
    private HttpHeaders headers;

    @Context
    private UriInfo uriInfo;

    protected static final Log log = LogFactory.getLog( AllExceptionMapper.class );

    @Override
    public Response toResponse(Exception e)
    {
        final Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        // Logged before the response is built, so the full stack trace is kept whichever message
        // the client receives.
        log.error("REST API method at " + this.uriInfo.getPath() + " encountered error", e);

        if (Globals.get().isDeveloperMode())
        {
            return ErrorMessageUtility.createResponse(status, e.getMessage(),  this.headers);
        }
        else
        {
            return ErrorMessageUtility.createResponse(status, "Internal server error",  this.headers);
        }
    }    
}
