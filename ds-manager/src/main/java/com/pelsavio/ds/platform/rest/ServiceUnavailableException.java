/*
 * Carries a ready-made 503 response whose body is built by ErrorMessageUtility from the given
 * message.
 */
package com.pelsavio.ds.platform.rest;

import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * {@link WebApplicationException} that will result in a 503 Error
 *
 */
public class ServiceUnavailableException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(String message) {
        // The message must already be localized, because this class offers no factory that looks
        // it up.
        super(ErrorMessageUtility.createResponse(Response.Status.SERVICE_UNAVAILABLE, message));
    }
}
