/*
 * Maps malformed-JSON parse errors to a 400 Bad Request whose message is short and adds the
 * position where parsing failed.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.fasterxml.jackson.core.JsonParseException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonParseExceptionMapper implements ExceptionMapper<JsonParseException> {

    @Override
    public Response toResponse(final JsonParseException e) {
        final String message = String.format("%s at line %d, column %d",
            e.getMessage().split("\n")[0],
            e.getLocation().getLineNr(),
            e.getLocation().getColumnNr());
        return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, message);
    }
}
