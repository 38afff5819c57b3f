/*
 * Turns a PasswordExpiredException into a 403 Forbidden error response whose message is the
 * exception's own text, built by ErrorMessageUtility.
 */
package com.pelsavio.ds.platform.rest.ext;

import com.dranotix.manager.core.security.PasswordExpiredException;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PasswordExpiredExceptionMapper implements ExceptionMapper<PasswordExpiredException>
{
    /**
     * Injected by JAX-RS for each request and handed to ErrorMessageUtility along with the status
     * and message.
     */
    @Context
    private HttpHeaders headers;
	protected static final Log log = LogFactory.getLog(AllExceptionMapper.class);

    @Override
    public Response toResponse(PasswordExpiredException e) {
        return ErrorMessageUtility.createResponse(Status.FORBIDDEN, e.getMessage(), headers);
    }
}
