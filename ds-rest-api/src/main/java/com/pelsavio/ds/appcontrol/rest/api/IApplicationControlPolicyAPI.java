/*
 * Declares the JAX-RS contract for reading and replacing one policy's application control
 * settings, both at policies/{policyID}/application-control. Each call takes the session from the
 * sID cookie, and bodies and results are JSON.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.DescribeApplicationControlPolicyResponse;
import com.pelsavio.ds.appcontrol.rest.object.ModifyApplicationControlPolicyRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IApplicationControlPolicyAPI {
	/**
	 * A policyID segment that is not numeric fails parameter conversion before this method is
	 * reached.
	 */
	@GET
	@Path("{policyID}/application-control")
	public DescribeApplicationControlPolicyResponse describeApplicationControlPolicy(@CookieParam(value = "sID") String sessionID, @PathParam(value = "policyID") Integer policyID) throws Exception;

	/**
	 * The new settings arrive as the JSON body, and success returns no body.
	 */
	@POST
	@Path("{policyID}/application-control")
	public void modifyApplicationControlPolicy(@CookieParam(value = "sID") String sessionID, @PathParam(value = "policyID") Integer policyID, ModifyApplicationControlPolicyRequest request) throws Exception;
}
