/*
 * Maps a TimeoutException to a 401 Unauthorized error response that carries the exception's
 * message, built through ErrorMessageUtility with the request headers.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.manager.core.security.TimeoutException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse(TimeoutException e) {
		// This is 401, unlike the 403 used by the password-expired and security mappers.
		return ErrorMessageUtility.createResponse(Status.UNAUTHORIZED, e.getMessage(), headers);
    }
}
