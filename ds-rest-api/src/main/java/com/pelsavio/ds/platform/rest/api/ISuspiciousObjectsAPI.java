/*
 * Offers two operations under suspicious-objects, a POST that may refresh and deploy the list and
 * a DELETE that clears it, both keyed by the sID cookie.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.suspiciousobject.UpdateSuspiciousObjectsListResponse;

import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Neither method reads a body, so options travel as query parameters, and a bare POST updates
 * without deploying.
 */
@Path("suspicious-objects")
@Produces(MediaType.APPLICATION_JSON)
public interface ISuspiciousObjectsAPI {

	/**
	 * Update suspicious list and deploy if requested
	 */
	@POST  
	UpdateSuspiciousObjectsListResponse update(@CookieParam("sID") String sID,
	                                           @QueryParam("update") @DefaultValue("true") boolean update,
	                                           @QueryParam("deploy") @DefaultValue("false") boolean deploy) throws Exception;
	
	/**
	 * Clear all suspicious objects
	 */
	@DELETE  
	void clear(@CookieParam("sID") String sID) throws Exception;
}
