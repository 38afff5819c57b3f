/*
 * Turns a PasswordExpiredException thrown while handling a REST request into a 403 Forbidden error
 * response carrying the exception's message, built by ErrorMessageUtility together with the
 * injected request headers.
 */
package com.pelsavio.ds.api.extensions;

import com.dranotix.manager.core.security.PasswordExpiredException;
import com.pelsavio.ds.api.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PasswordExpiredExceptionMapper implements ExceptionMapper<PasswordExpiredException> {
	/**
	 * Injected per request by the JAX-RS runtime and handed to ErrorMessageUtility with the status
	 * and message.
	 */
	@Context private HttpHeaders headers;
	protected static final Log log = LogFactory.getLog(AllExceptionMapper.class);

	@Override
	public Response toResponse(PasswordExpiredException exception) {
		return ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, exception.getMessage(), headers);
	}
}
