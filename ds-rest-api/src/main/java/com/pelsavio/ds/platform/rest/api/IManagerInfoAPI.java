/*
 * A deprecated JAX-RS contract under the managerInfo path for reading the manager's product GUID,
 * version, a logon message, and its component, status and feature summaries. The session ID, where
 * one is taken, comes as the sID query parameter rather than a cookie. The summaries are sent as
 * JSON or XML through the interface-level Produces, while the GUID and version override that with
 * plain text.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.au.ComponentInfoElement;
import com.pelsavio.ds.platform.rest.object.util.FeatureSummaryElement;
import com.pelsavio.ds.platform.rest.object.util.StatusSummaryElement;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path(value = "managerInfo")
@Produces({"application/json", "application/xml"})
@Deprecated
public interface IManagerInfoAPI {
   @GET
   @Path(value = "productGUID")
   @Produces({"text/plain"})
   public String getProductGUID(@QueryParam(value = "sID") String sessionId) throws Exception;

   // This method takes no session id.
   @GET
   @Path(value = "version")
   @Produces({"text/plain"})
   public String getManagerVersion();

   // Returns a raw Response so that the body can be sent as binary octet-stream. header is an
   // Integer wrapper, so it is null when the parameter is omitted.
   @GET
   @Path(value = "messageInMCP/logon")
   @Produces({"application/octet-stream"})
   public Response getMessageInMCPLogon(@QueryParam(value = "header") Integer header, @QueryParam(value = "sID") String sessionId) throws Exception;

   @GET
   @Path(value = "components")
   public List<ComponentInfoElement> getComponentSummary(@QueryParam(value = "sID") String sessionId) throws Exception;

   @GET
   @Path(value = "statusSummary")
   public StatusSummaryElement getStatusSummary(@QueryParam(value = "sID") String sessionId) throws Exception;

   // timescale is a primitive int, so an absent parameter binds as 0 rather than null.
   @GET
   @Path(value = "featureSummary")
   public FeatureSummaryElement getFeatureSummary(@QueryParam(value = "timescale") int timescale, @QueryParam(value = "sID") String sessionId) throws Exception;
}
