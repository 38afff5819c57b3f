/*
 * Reports HTTP 404 Not Found. Without a resource it uses the error.exception.notFound key in the
 * APIPlugin namespace, and a cause, when given, fills the message's format argument.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class NotFoundException extends APIException {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.notFound"), Status.NOT_FOUND, null);
	}
	
	public NotFoundException(Resource resource) {
		super(resource, Status.NOT_FOUND, null);
	}

	public NotFoundException(Throwable cause) {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.notFound"), Status.NOT_FOUND, cause);
	}
	
	public NotFoundException(Resource resource, Throwable cause) {
		super(resource, Status.NOT_FOUND, cause);
	}
	
}
