/*
 * Catch-all mapper for any Exception that has no more specific JAX-RS mapper: it logs the failure
 * on a background thread with the request path, then answers 500.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.utils.ErrorMessageUtility;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class AllExceptionMapper implements ExceptionMapper<Exception> {
	@Context
    private HttpHeaders headers;
	
	@Context
    private HttpServletRequest request;
	
    @Context
    private UriInfo uriInfo;
    
    @Override
    public Response toResponse(Exception e) {
    	UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
    	// The UserContext attribute may be absent, in which case a null context is passed on to
    	// the logging thread.
    	APILogThread.error("REST API method at "+ uriInfo.getPath() + " encountered error", e, context);
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

        // Developer mode exposes the exception's class and message through toString; otherwise the
        // body is a fixed generic text.
        if (Globals.get().isDeveloperMode()) {
        	return ErrorMessageUtility.createResponse(status, e.toString(), headers);
        } else {
        	return ErrorMessageUtility.createResponse(status, "Internal server error", headers);
        }        
    }
}
