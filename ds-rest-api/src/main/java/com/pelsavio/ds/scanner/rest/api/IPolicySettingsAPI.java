/*
 * JAX-RS interface for a policy's scanner settings at /policies/{policyID}/scanner/settings, using
 * the same JSON, cookie and GET/POST/DELETE shape as the host interface. Each call takes the
 * session from the "sID" cookie and the policy from the path.
 */
package com.pelsavio.ds.scanner.rest.api;

import com.pelsavio.ds.scanner.rest.object.DescribePolicyScannerSettingsResponse;
import com.pelsavio.ds.scanner.rest.object.ModifyPolicyScannerSettingsRequest;
import com.pelsavio.ds.scanner.rest.object.ModifyPolicyScannerSettingsResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path(value = "/policies/{policyID}/scanner/settings")
@Consumes(value = { MediaType.APPLICATION_JSON })
@Produces(value = { MediaType.APPLICATION_JSON })
public interface IPolicySettingsAPI {

	// If the "overrides" query parameter is left out, it arrives as false; a missing sID cookie
	// arrives as null.
	@GET
	public DescribePolicyScannerSettingsResponse describeScannerSettings(@CookieParam("sID") String sID, @PathParam(value = "policyID") int policyID, @QueryParam("overrides") boolean overrides) throws Exception;

	// The last parameter is the JSON request body; a policyID that is not an integer makes JAX-RS
	// answer 404 before this method runs.
	@POST
	public ModifyPolicyScannerSettingsResponse modifyScannerSettings(@CookieParam("sID") String sID, @PathParam(value = "policyID") int policyID, ModifyPolicyScannerSettingsRequest settings) throws Exception;

	// A void return makes JAX-RS answer 204 No Content on success.
	@DELETE
	public void deleteScannerSettings(@CookieParam("sID") String sID, @PathParam(value = "policyID") int policyID) throws Exception;
}
