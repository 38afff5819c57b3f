/*
 * Uses the status object TooManyRequests.TOOMANYREQUESTS instead of a javax.ws.rs Status constant.
 * The constructors without a resource fall back to the error.exception.rateLimiter key in the
 * APIPlugin namespace, and a cause fills the format argument.
 */
package com.pelsavio.ds.api.exceptions;

import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.platform.objects.Resource;

public class RateLimiterException extends APIException {

	private static final long serialVersionUID = 1L;

	public RateLimiterException() {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.rateLimiter"),
				TooManyRequests.TOOMANYREQUESTS, null);
	}

	public RateLimiterException(Resource resource) {
		super(resource, TooManyRequests.TOOMANYREQUESTS, null);
	}

	public RateLimiterException(Throwable cause) {
		super(new Resource(APIPlugin.NAMESPACE, "error.exception.rateLimiter"),
				TooManyRequests.TOOMANYREQUESTS, cause);
	}

	public RateLimiterException(Resource resource, Throwable cause) {
		super(resource, TooManyRequests.TOOMANYREQUESTS, cause);
	}

}
