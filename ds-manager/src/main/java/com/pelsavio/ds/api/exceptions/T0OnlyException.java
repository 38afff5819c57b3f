/*
 * Reports HTTP 403 Forbidden, the same status as ForbiddenException. When no resource is given, it
 * falls back to the error.exception.primaryTenantOnly key in the APIPlugin namespace.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class T0OnlyException extends APIException {
	
	private static final long serialVersionUID = 1L;
	
	public T0OnlyException() {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.primaryTenantOnly"), Status.FORBIDDEN, null);
	}

	public T0OnlyException(Resource resource) {
		super(resource, Status.FORBIDDEN, null);
	}
	
	public T0OnlyException(Throwable cause) {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.primaryTenantOnly"), Status.FORBIDDEN, cause);
	}
	
	public T0OnlyException(Resource resource, Throwable cause) {
		super(resource, Status.FORBIDDEN, cause);
	}
}
