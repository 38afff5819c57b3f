/*
 * Reports HTTP 409 Conflict. It has no default resource, so every constructor needs one from the
 * caller.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class ConflictException extends APIException {

	private static final long serialVersionUID = 1L;

	public ConflictException(Resource resource) {
		super(resource, Status.CONFLICT, null);
	}

	public ConflictException(Resource resource, Throwable cause) {
		super(resource, Status.CONFLICT, cause);
	}
}
