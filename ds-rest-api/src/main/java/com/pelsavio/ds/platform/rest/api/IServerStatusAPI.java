/*
 * Deprecated endpoint at integration/CM/serverStatus that returns a raw octet-stream Response. It
 * takes the session ID and an optional Integer header value as query parameters.
 */
package com.pelsavio.ds.platform.rest.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path(value = "integration")
@Deprecated
public interface IServerStatusAPI {
   @GET
   @Path(value = "CM/serverStatus")
   @Produces({"application/octet-stream"})
   public Response getStatus(@QueryParam(value = "sID") String sessionId, @QueryParam(value = "header") Integer header) throws Exception;
}
