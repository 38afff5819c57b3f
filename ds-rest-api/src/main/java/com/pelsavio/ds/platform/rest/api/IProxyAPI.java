/*
 * Defines the proxies resource: a list endpoint that can also look up default proxies, creation by
 * POST on the collection, and describe, modify and delete of one proxy by integer ID. Each method
 * is authenticated by the sID cookie and exchanges JSON.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.proxies.CreateProxyRequest;
import com.pelsavio.ds.platform.rest.object.proxies.CreateProxyResponse;
import com.pelsavio.ds.platform.rest.object.proxies.DescribeProxyResponse;
import com.pelsavio.ds.platform.rest.object.proxies.ListProxiesResponse;
import com.pelsavio.ds.platform.rest.object.proxies.ModifyProxyRequest;
import com.pelsavio.ds.platform.rest.object.proxies.ModifyProxyResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(value = "proxies")
@Produces(value = {"application/json"})
@Consumes(value = {"application/json"})
public interface IProxyAPI {
   // id, op and maxItems are optional wrapper types and are null when omitted. defaultType
   // ("host", "manager" or "manager-cloud") asks instead for the proxy set as that default, if any.
   @GET
   public ListProxiesResponse listProxies(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "id") Integer id, @QueryParam(value = "op") String op, @QueryParam(value = "maxItems") Integer maxItems, @QueryParam(value = "defaultType") String defaultType) throws Exception;

   // Create and modify both use POST; JAX-RS tells them apart only by path, the collection versus
   // {proxyID}.
   @POST
   public CreateProxyResponse createProxy(@CookieParam(value = "sID") String sessionId, CreateProxyRequest request) throws Exception;

   // A proxyID that is not a valid int fails path conversion, so the runtime answers 404 before
   // describeProxy runs.
   @GET
   @Path(value = "{proxyID}")
   public DescribeProxyResponse describeProxy(@CookieParam(value = "sID") String sessionId, @PathParam(value = "proxyID") int proxyId) throws Exception;

   @POST
   @Path(value = "{proxyID}")
   public ModifyProxyResponse modifyProxy(@CookieParam(value = "sID") String sessionId, @PathParam(value = "proxyID") int proxyId, ModifyProxyRequest request) throws Exception;

   // Deletion returns void, which JAX-RS sends as 204 with no body.
   @DELETE
   @Path(value = "{proxyID}")
   public void deleteProxy(@CookieParam(value = "sID") String sessionId, @PathParam(value = "proxyID") int proxyId) throws Exception;
}
