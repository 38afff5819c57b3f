/*
 * JAX-RS interface for one host's scanner settings at /hosts/{hostID}/scanner/settings, sending
 * and receiving JSON. GET reads, POST modifies and DELETE removes them. Each call takes the
 * session from the "sID" cookie and the host from the path.
 */
package com.pelsavio.ds.scanner.rest.api;

import com.pelsavio.ds.scanner.rest.object.DescribeHostScannerSettingsResponse;
import com.pelsavio.ds.scanner.rest.object.ModifyHostScannerSettingsRequest;
import com.pelsavio.ds.scanner.rest.object.ModifyHostScannerSettingsResponse;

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

@Path(value = "/hosts/{hostID}/scanner/settings")
@Consumes(value = { MediaType.APPLICATION_JSON })
@Produces(value = { MediaType.APPLICATION_JSON })
public interface IHostSettingsAPI {

	// If the "overrides" query parameter is absent, JAX-RS passes false; a missing sID cookie
	// arrives as null.
	@GET
	public DescribeHostScannerSettingsResponse describeScannerSettings(@CookieParam("sID") String sID, 
			@PathParam(value = "hostID") int hostID,
			@QueryParam(value = "overrides") boolean overrides) throws Exception;

	// The unannotated parameter is the request entity, read from the JSON body; a hostID that is
	// not an integer makes JAX-RS answer 404 before this method runs.
	@POST
	public ModifyHostScannerSettingsResponse modifyScannerSettings(@CookieParam("sID") String sID, @PathParam(value = "hostID") int hostID, ModifyHostScannerSettingsRequest settings) throws Exception;

	// A void return makes JAX-RS answer 204 No Content on success; exceptions go to whatever
	// exception mapping is registered.
	@DELETE
	public void deleteScannerSettings(@CookieParam("sID") String sID, @PathParam(value = "hostID") int hostID) throws Exception;
}
