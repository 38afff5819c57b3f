/*
 * Maps an AccessTypeException to a 403 Forbidden response that carries the exception's own
 * message, using the request headers to build the response.
 */
package com.pelsavio.ds.api.extensions;

import com.dranotix.manager.core.security.AccessTypeException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class AccessTypeExceptionMapper implements ExceptionMapper<AccessTypeException> {
	@Context
	private HttpHeaders headers;

	@Override
	public Response toResponse(AccessTypeException e) {
		return ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, e.getMessage(), headers);
	}
}
