/*
 * Maps an UnrecognizedPropertyException, raised for a JSON property the target type lacks, to 400
 * Bad Request; JAX-RS prefers this narrower mapper over the JsonMappingException one.
 */
package com.pelsavio.ds.api.extensions;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonUnrecognizedPropertyExceptionMapper implements ExceptionMapper<UnrecognizedPropertyException> {

	@Override
	public Response toResponse(UnrecognizedPropertyException e) {
		String message 		= ErrorMessageUtility.getMessage(e);
		return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, message);
	}
}
