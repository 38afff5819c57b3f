/*
 * Reports HTTP 401 Unauthorized. The constructors without a resource fall back to the
 * error.exception.notAuthorized key in the APIPlugin namespace, and a cause, when given, fills the
 * message's format argument.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class NotAuthorizedException extends APIException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException() {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.notAuthorized"), Status.UNAUTHORIZED, null);
	}
	
	public NotAuthorizedException(Resource resource) {
		super(resource, Status.UNAUTHORIZED, null);
	}

	public NotAuthorizedException(Throwable cause) {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.notAuthorized"), Status.UNAUTHORIZED, cause);
	}
	
	public NotAuthorizedException(Resource resource, Throwable cause) {
		super(resource, Status.UNAUTHORIZED, cause);
	}
}
