/*
 * Carries a ready-made 500 response whose body is built by ErrorMessageUtility from the given
 * message.
 */
package com.pelsavio.ds.platform.rest;

import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * {@link WebApplicationException} that will result in a 500 Error
 *
 */
public class InternalServerErrorException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * The caller must supply text that is already localized, since there is no factory here.
     */
    public InternalServerErrorException(String message) {
        super(ErrorMessageUtility.createResponse(Response.Status.INTERNAL_SERVER_ERROR, message));
    }
    
}
