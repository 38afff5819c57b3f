/*
 * Reports a JAXB UnmarshalException as a 400 Bad Request carrying the exception's message.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.xml.bind.UnmarshalException;

public class UnmarshalExceptionMapper implements ExceptionMapper<UnmarshalException> {
	@Override
	public Response toResponse(UnmarshalException exception) {
		// No headers are injected in this class, so the overload that takes only a numeric status
		// and a message is used.
		return ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST.getStatusCode(), exception.getMessage());
	}
}
