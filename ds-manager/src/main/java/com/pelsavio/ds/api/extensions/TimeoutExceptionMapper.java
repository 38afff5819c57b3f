/*
 * Maps a TimeoutException to a 401 Unauthorized error response carrying the exception's message,
 * built by ErrorMessageUtility from the injected request headers.
 */
package com.pelsavio.ds.api.extensions;

import com.dranotix.manager.core.security.TimeoutException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException> {
	@Context private HttpHeaders headers;

	@Override
	public Response toResponse(TimeoutException exception) {
		return ErrorMessageUtility.createResponse(Response.Status.UNAUTHORIZED, exception.getMessage(), headers);
	}
	
}
