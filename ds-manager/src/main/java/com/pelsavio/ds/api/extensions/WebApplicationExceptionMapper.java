/*
 * Handles each WebApplicationException and decides whether to return the exception's own response
 * or build an error response from it. When a response exists, a status of 500 or above is logged
 * through APILogThread with the request path and the caller's UserContext.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.utils.ErrorMessageUtility;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {
	@Context private HttpHeaders headers;
	@Context private HttpServletRequest request;
	@Context private UriInfo uriInfo;

	@Override
	public Response toResponse(WebApplicationException exception) {
		UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		Response exResponse = exception.getResponse();
		if (exResponse != null) {
			if (exResponse.getStatus() >= Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
				APILogThread.error("REST API method at " + uriInfo.getPath() + " encountered error", exception, userContext);
			}
			// A response that already has a body is returned unchanged, so whatever content the
			// thrower supplied reaches the client.
			if (exResponse.getEntity() != null) {
				return exception.getResponse();
			} else {
				// a non-numeric value where a numeric path parameter is expected
				if (exception instanceof NotFoundException && exception.getCause() instanceof NumberFormatException) {
					return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST,
							"Your request could not be parsed. Review the URL and request content. " + exception.getCause().getMessage(), headers);
				}
				// Otherwise the original status is kept and the exception message becomes the
				// error text.
				return ErrorMessageUtility.createResponse(exception.getResponse().getStatus(), exception.getMessage(), headers);
			}
		} else {
			APILogThread.error("Attempt to map an exception with no Response", exception, userContext);
			// With no response there is no status to copy, so a 500 with an empty message is
			// returned.
			return ErrorMessageUtility.createResponse(Response.Status.INTERNAL_SERVER_ERROR, "", headers);
		}
	}
}
