/*
 * Turns Jackson mapping errors, which occur when well-formed JSON doesn't fit the target type,
 * into 400 Bad Request responses. The message is extracted by ErrorMessageUtility.getMessage, and
 * no request headers are passed.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonMappingException> {

    @Override
    public Response toResponse(final JsonMappingException e) {
        final String message = ErrorMessageUtility.getMessage(e);
        return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, message);
    }
}
