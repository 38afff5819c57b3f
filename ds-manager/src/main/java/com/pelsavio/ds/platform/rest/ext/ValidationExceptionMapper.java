/*
 * Maps a ValidationException to a 400 Bad Request error response. Its message is rendered in the
 * T0 default locale from Globals, not in a locale taken from the request.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Convert ValidationException to response message.
 */
public class ValidationExceptionMapper implements ExceptionMapper<ValidationException>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse(ValidationException e)
    {
        // The locale is the same for every request; the headers only go to ErrorMessageUtility.
        return ErrorMessageUtility.createResponse(Status.BAD_REQUEST, e.getMessage(Globals.get().getT0DefaultLocale()), headers);
    }
}
