/*
 * Signals an object that already exists using status 403 instead of a conflict status. It extends
 * WebApplicationException directly, not ForbiddenException.
 */
package com.pelsavio.ds.platform.rest;

import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * {@link WebApplicationException} that will result in a 403 Error
 *
 */
public class ObjectExistsException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    public ObjectExistsException(final String message) {
        super(ErrorMessageUtility.createResponse(Response.Status.FORBIDDEN, message));
    }
}
