/*
 * Maps Jackson's UnrecognizedPropertyException, thrown for a JSON field the target class doesn't
 * declare, to a 400 Bad Request. It is a subclass of JsonMappingException, so JAX-RS picks this
 * closer mapper over the general one.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonUnrecognizedPropertyExceptionMapper implements ExceptionMapper<UnrecognizedPropertyException> {

    @Override
    public Response toResponse(final UnrecognizedPropertyException e) {
        final String message = ErrorMessageUtility.getMessage(e);
        return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, message);
    }
}
