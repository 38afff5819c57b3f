/*
 * Reports HTTP 405 Method Not Allowed. The constructors without a resource fall back to the
 * error.exception.notAllowed key in the APIPlugin namespace, and a cause, when given, fills the
 * message's format argument.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class NotAllowedException extends APIException {

	private static final long serialVersionUID = 1L;

	public NotAllowedException() {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.notAllowed"), Status.METHOD_NOT_ALLOWED, null);
	}
	
	public NotAllowedException(Resource resource) {
		super(resource, Status.METHOD_NOT_ALLOWED, null);
	}

	public NotAllowedException(Throwable cause) {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.notAllowed"), Status.METHOD_NOT_ALLOWED, cause);
	}
	
	public NotAllowedException(Resource resource, Throwable cause) {
		super(resource, Status.METHOD_NOT_ALLOWED, cause);
	}
}
