/*
 * Maps a CookieNotFoundException to a 403 Forbidden response with the exception's message, the
 * same status AccessTypeException gets, built with the request headers.
 */
package com.pelsavio.ds.api.extensions;

import com.dranotix.manager.core.security.CookieNotFoundException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class CookieNotFoundExceptionMapper implements ExceptionMapper<CookieNotFoundException> {
	@Context
	private HttpHeaders headers;

	@Override
	public Response toResponse(CookieNotFoundException e) {
		return ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, e.getMessage(), headers);
	}
}
