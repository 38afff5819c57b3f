/*
 * Maps a Jackson JsonMappingException, such as a body that cannot bind to the target type, to 400
 * Bad Request with a message from ErrorMessageUtility, built without request headers.
 */
package com.pelsavio.ds.api.extensions;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonMappingException> {

	@Override
	public Response toResponse(JsonMappingException e) {
		String message 		= ErrorMessageUtility.getMessage(e);
		return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, message);
	}
}
