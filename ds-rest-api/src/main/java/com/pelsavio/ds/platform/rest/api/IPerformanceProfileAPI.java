/*
 * Maps CRUD operations on performance profiles to JAX-RS. List and create act on the collection;
 * describe, modify and delete act on a profile addressed by integer ID. All of them exchange JSON
 * and authenticate through the sID cookie. JAX-RS ignores the leading slash in the class path, so
 * it resolves the same as the other resources' relative paths.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.performanceprofiles.CreatePerformanceProfileRequest;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.CreatePerformanceProfileResponse;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.DescribePerformanceProfileResponse;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.ListPerformanceProfilesResponse;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.ModifyPerformanceProfileRequest;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.ModifyPerformanceProfileResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(value = "/performance-profiles")
@Produces(value = {"application/json"})
@Consumes(value = {"application/json"})
public interface IPerformanceProfileAPI {
   // The filter is named performanceProfileID here rather than id as in the sibling list
   // endpoints. Clients must use this name, or the filter is ignored and stays null.
   @GET
   public ListPerformanceProfilesResponse listPerformanceProfiles(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "performanceProfileID") Integer performanceProfileId, @QueryParam(value = "op") String op, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

   // Creation is mapped to PUT on the collection, so a POST to the collection path matches no
   // method and the runtime answers 405.
   @PUT
   public CreatePerformanceProfileResponse createPerformanceProfile(@CookieParam(value = "sID") String sessionId, CreatePerformanceProfileRequest request) throws Exception;

   @GET
   @Path(value = "{performanceProfileID}")
   public DescribePerformanceProfileResponse describePerformanceProfile(@CookieParam(value = "sID") String sessionId, @PathParam(value = "performanceProfileID") int performanceProfileId) throws Exception;

   @POST
   @Path(value = "{performanceProfileID}")
   public ModifyPerformanceProfileResponse modifyPerformanceProfile(@CookieParam(value = "sID") String sessionId, @PathParam(value = "performanceProfileID") int performanceProfileId, ModifyPerformanceProfileRequest request) throws Exception;

   @DELETE
   @Path(value = "{performanceProfileID}")
   public void deletePerformanceProfile(@CookieParam(value = "sID") String sessionId, @PathParam(value = "performanceProfileID") int performanceProfileId) throws Exception;
}
