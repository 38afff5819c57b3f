/*
 * Provides one JSON GET listing scripts for the session in the sID cookie; id, op and maxItems are
 * optional filters that arrive as null when omitted.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.ListScriptsResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(value = "scripts")
@Consumes(value = {"application/json"})
@Produces(value = {"application/json"})
public interface IScriptAPI {
   @GET
   public ListScriptsResponse listScripts(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "id") Integer id, @QueryParam(value = "op") String op, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;
}
