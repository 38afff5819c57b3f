/*
 * Manages the session at the session path. GET describes, and DELETE ends, the session named by
 * the sID cookie, while POST accepts an AssumeRoleWithSAMLRequest body and returns a JSON
 * response.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.sessions.AssumeRoleWithSAMLRequest;
import com.pelsavio.ds.platform.rest.object.sessions.AssumeRoleWithSAMLResponse;
import com.pelsavio.ds.platform.rest.object.sessions.DescribeSessionResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path(value = "session")
@Consumes(value = {"application/json"})
@Produces(value = {"application/json"})
public interface ISessionAPI {
   @GET
   public DescribeSessionResponse describeSession(@CookieParam(value = "sID") String sessionId) throws Exception;

   @DELETE
   public void endSession(@CookieParam(value = "sID") String sessionId) throws Exception;

   // This is the only method here that does not read the sID cookie, so it needs no existing
   // session cookie.
   @POST
   public AssumeRoleWithSAMLResponse assumeRoleWithSAML(AssumeRoleWithSAMLRequest request) throws Exception;
}
