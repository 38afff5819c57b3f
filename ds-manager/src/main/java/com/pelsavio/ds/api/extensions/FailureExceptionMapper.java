/*
 * Maps a RESTEasy Failure to a response, reusing the prebuilt response when the failure carries
 * one.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.Failure;

@Provider
public class FailureExceptionMapper implements ExceptionMapper<Failure> {
	@Context
	private HttpHeaders headers;

	@Override
	public Response toResponse(Failure failure) {
		if (failure.getResponse() != null) {
            return failure.getResponse();
		} else {
            // Without a prebuilt response, the failure's error code becomes the status and its
            // message becomes the body text.
            return ErrorMessageUtility.createResponse(failure.getErrorCode(), failure.getMessage(), headers);
		}
	}
}
