/*
 * Reports HTTP 503 Service Unavailable. Both constructors require a resource, and the optional
 * cause fills its format argument.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.platform.objects.Resource;

import javax.ws.rs.core.Response.Status;

public class ServiceUnavailableException extends APIException {
	private static final long serialVersionUID = 1L;
	
	public ServiceUnavailableException(Resource resource) {
		super(resource, Status.SERVICE_UNAVAILABLE, null);
	}
	
	public ServiceUnavailableException(Resource resource, Throwable cause) {
		super(resource, Status.SERVICE_UNAVAILABLE, cause);
	}
}
