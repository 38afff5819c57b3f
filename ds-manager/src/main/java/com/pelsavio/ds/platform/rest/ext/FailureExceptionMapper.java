/*
 * Maps RESTEasy Failure exceptions to responses. When the failure already carries a Response, that
 * response is returned unchanged. Otherwise a new one is built from the failure's error code and
 * message, together with the request headers.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.Failure;

@Provider
public class FailureExceptionMapper implements ExceptionMapper<Failure>
{
    @Context
    private HttpHeaders headers;

    @Override
    public Response toResponse(Failure failure)
    {
        if (failure.getResponse() != null)
        {
            return failure.getResponse();
        }
        else
        {
            // The failure's numeric error code is used directly as the HTTP status.
            return ErrorMessageUtility.createResponse(failure.getErrorCode(), failure.getMessage(),  headers);
        }
    }
}
