/*
 * Reports HTTP 400 Bad Request. The constructors without a resource fall back to the
 * error.exception.badRequest key in the APIPlugin namespace, and a cause, when given, fills the
 * message's format argument.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class BadRequestException extends APIException {

	private static final long serialVersionUID = 1L;

	public BadRequestException() {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.badRequest"), Status.BAD_REQUEST, null);
	}
	
	public BadRequestException(Resource resource) {
		super(resource, Status.BAD_REQUEST, null);
	}

	public BadRequestException(Throwable cause) {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.badRequest"), Status.BAD_REQUEST, cause);
	}
	
	public BadRequestException(Resource resource, Throwable cause) {
		super(resource, Status.BAD_REQUEST, cause);
	}
}
