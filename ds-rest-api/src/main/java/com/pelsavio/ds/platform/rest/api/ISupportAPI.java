/*
 * Serves diagnostics packages, either for one host chosen by hostID or for the manager, returning
 * a Response so the implementation sets the content and its type.
 */
package com.pelsavio.ds.platform.rest.api;

import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("support")
public interface ISupportAPI {

	@GET
	@Path("hosts/{hostID}/diagnostics-package") 
	Response getAgentDiagnosticsPackage(@CookieParam("sID")        String sessionID,
	                                    @PathParam("hostID") Integer hostID) throws Exception;

	/**
	 * Without a verbose query parameter the value defaults to false, and an absent password
	 * arrives as null.
	 */
	@GET
	@Path("manager/diagnostics-package") 
	Response getManagerDiagnosticsPackage(@CookieParam("sID")              String sessionID,
	                                      @DefaultValue("false") @QueryParam("verbose") boolean verbose,
	                                      @QueryParam("password")                String password) throws Exception;
}
