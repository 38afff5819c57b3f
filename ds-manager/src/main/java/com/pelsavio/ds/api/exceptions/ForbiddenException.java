/*
 * Reports HTTP 403 Forbidden. The constructors without a resource fall back to the
 * error.exception.forbidden key in the APIPlugin namespace, and a cause, when given, fills the
 * message's format argument.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class ForbiddenException extends APIException {
	
	private static final long serialVersionUID = 1L;
	
	public ForbiddenException() {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.forbidden"), Status.FORBIDDEN, null);
	}

	public ForbiddenException(Resource resource) {
		super(resource, Status.FORBIDDEN, null);
	}
	
	public ForbiddenException(Throwable cause) {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.forbidden"), Status.FORBIDDEN, cause);
	}
	
	public ForbiddenException(Resource resource, Throwable cause) {
		super(resource, Status.FORBIDDEN, cause);
	}
}
