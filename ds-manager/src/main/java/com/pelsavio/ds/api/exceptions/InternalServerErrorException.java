/*
 * Reports HTTP 500 with a resource from the caller and no cause, so the message's format argument
 * is always an empty string.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class InternalServerErrorException extends APIException {

	private static final long serialVersionUID = 1L;
	
	public InternalServerErrorException(Resource resource) {
		super(resource, Status.INTERNAL_SERVER_ERROR, null);
	}
}
