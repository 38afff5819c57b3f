/*
 * Maps a JAXB UnmarshalException, raised when a body cannot be read into objects, to a 400 Bad
 * Request carrying its message.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.xml.bind.UnmarshalException;

/**
 * Convert UnmarshalException to response message.
 */
public class UnmarshalExceptionMapper implements ExceptionMapper<UnmarshalException>
{
    @Override
    public Response toResponse(UnmarshalException e) {
        // Uses the numeric-status overload, which takes no request headers.
        return ErrorMessageUtility.createResponse(Status.BAD_REQUEST.getStatusCode(), e.getMessage());
    }
}
