/*
 * Exposes the API version as plain text at apiVersion under the root path, with no session
 * parameter.
 */
package com.pelsavio.ds.platform.rest.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/")
@Deprecated
public interface IGeneralAPI {
	@GET
	@Path("apiVersion")
	@Produces({MediaType.TEXT_PLAIN})
	String getApiVersion();
}
