/*
 * Declares the JAX-RS contract for reading and setting a host's trusted update mode at
 * hosts/{hostID}/trusted-update-mode, with the session taken from the sID cookie.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.DescribeTrustedUpdateModeResponse;
import com.pelsavio.ds.appcontrol.rest.object.ModifyTrustedUpdateModeRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("hosts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ITrustedUpdateModeAPI {
	/**
	 * The new mode arrives as a JSON body and nothing is returned. The GET below reads the mode
	 * back from the same path.
	 */
	@POST
	@Path("{hostID}/trusted-update-mode")
	public void modifyTrustedUpdateMode(@CookieParam(value = "sID") String sessionID, @PathParam(value = "hostID") Integer hostID,
			ModifyTrustedUpdateModeRequest request) throws Exception;

	@GET
	@Path("{hostID}/trusted-update-mode")
	public DescribeTrustedUpdateModeResponse describeTrustedUpdateMode(@CookieParam(value = "sID") String sessionID,
			@PathParam(value = "hostID") Integer hostID) throws Exception;
}
