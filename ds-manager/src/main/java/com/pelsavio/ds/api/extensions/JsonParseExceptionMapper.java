/*
 * Maps malformed JSON to 400 Bad Request, naming where parsing failed.
 */
package com.pelsavio.ds.api.extensions;

import com.fasterxml.jackson.core.JsonParseException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonParseExceptionMapper implements ExceptionMapper<JsonParseException> {

	@Override
	public Response toResponse(JsonParseException e) {
		String message = String.format("%s at line %d, column %d", e.getMessage().split("\n")[0], e.getLocation().getLineNr(), e.getLocation().getColumnNr());
		return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, message);
	}

}
