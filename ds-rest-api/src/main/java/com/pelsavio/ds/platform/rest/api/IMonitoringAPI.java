/*
 * Declares read-only usage reports under monitoring/usages, each a GET returning an XML or JSON
 * listing chosen through the client's Accept header. Unlike the cookie-based APIs beside it, every
 * method here takes the session ID as the sID query parameter. The tenant reports filter by tenant
 * name or tenant ID plus a from/to date range. The interface is deprecated, so code that calls it
 * gets compiler warnings.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.monitoring.JVMUsageListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantDatabaseUsageListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantHostProtectionListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantManagerUsageListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantUsageListing;

import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(value = "monitoring")
@Produces({"application/xml", "application/json"})
@Deprecated
public interface IMonitoringAPI {
   // Every filter is an object type and arrives as null when omitted. from and to must be text the
   // JAX-RS runtime can convert to Date; otherwise the request fails before this method runs.
   @GET
   @Path(value = "usages/databases")
   public TenantDatabaseUsageListing listDatabaseUsage(@QueryParam(value = "tenantName") String tenantName, @QueryParam(value = "tID") Integer tenantId, @QueryParam(value = "from") Date from, @QueryParam(value = "to") Date to, @QueryParam(value = "sID") String sessionId) throws Exception;

   @GET
   @Path(value = "usages/tenants")
   public TenantUsageListing listTenantUsage(@QueryParam(value = "tenantName") String tenantName, @QueryParam(value = "tID") Integer tenantId, @QueryParam(value = "from") Date from, @QueryParam(value = "to") Date to, @QueryParam(value = "sID") String sessionId) throws Exception;

   // Only this report and listJvmUsage also take managerNodeID, which narrows results to one
   // manager node.
   @GET
   @Path(value = "usages/managers")
   public TenantManagerUsageListing listManagerUsage(@QueryParam(value = "tenantName") String tenantName, @QueryParam(value = "tID") Integer tenantId, @QueryParam(value = "managerNodeID") Integer managerNodeId, @QueryParam(value = "from") Date from, @QueryParam(value = "to") Date to, @QueryParam(value = "sID") String sessionId) throws Exception;

   @GET
   @Path(value = "usages/hosts/protection")
   public TenantHostProtectionListing listHostProtection(@QueryParam(value = "tenantName") String tenantName, @QueryParam(value = "tID") Integer tenantId, @QueryParam(value = "from") Date from, @QueryParam(value = "to") Date to, @QueryParam(value = "sID") String sessionId) throws Exception;

   @GET
   @Path(value = "usages/hosts/aggregate/protection")
   public TenantAggregateHostProtectionListing listAggregateHostProtection(@QueryParam(value = "tenantName") String tenantName, @QueryParam(value = "tID") Integer tenantId, @QueryParam(value = "from") Date from, @QueryParam(value = "to") Date to, @QueryParam(value = "sID") String sessionId) throws Exception;

   // The JVM report has no tenant filters, only a manager node and the date range.
   @GET
   @Path(value = "usages/jvm")
   public JVMUsageListing listJvmUsage(@QueryParam(value = "managerNodeID") Integer managerNodeId, @QueryParam(value = "from") Date from, @QueryParam(value = "to") Date to, @QueryParam(value = "sID") String sessionId) throws Exception;
}
