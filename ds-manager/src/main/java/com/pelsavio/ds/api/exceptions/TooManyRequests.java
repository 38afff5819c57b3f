package com.pelsavio.ds.api.exceptions;

import javax.ws.rs.core.Response;

/**
 * HTTP 429, the status of a request refused by the rate limiter.
 */
public enum TooManyRequests implements Response.StatusType {
	TOOMANYREQUESTS;

	@Override
	public int getStatusCode() {
		return 429;
	}

	@Override
	public Response.Status.Family getFamily() {
		return Response.Status.Family.CLIENT_ERROR;
	}

	@Override
	public String getReasonPhrase() {
		return "Too Many Requests";
	}
}
