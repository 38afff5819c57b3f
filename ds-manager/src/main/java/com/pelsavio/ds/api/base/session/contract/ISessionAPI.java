/*
 * JAX-RS contract for the sessions resource. POST creates a session from credentials, GET current
 * describes the caller's session, and DELETE current ends it. RequiresAuthentication on the
 * interface covers every operation, and `createSession` overrides it with false so it can be
 * called without an existing session. All operations exchange JSON and declare the api-version
 * header, and `hidden = true` keeps the resource out of the generated Swagger docs. SessionAPI
 * implements the three methods.
 */
package com.pelsavio.ds.api.base.session.contract;

import com.pelsavio.ds.api.annotations.RequiresAuthentication;
import com.pelsavio.ds.api.base.session.objects.DSCredentials;
import com.pelsavio.ds.api.base.session.objects.Session;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.ResponseHeader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The REST definition for Session API
 */
@Path("sessions")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@RequiresAuthentication
@Api(tags = {"Sessions"}, authorizations = {@Authorization(value = "DefaultAuthentication")}, hidden = true)
@ApiImplicitParams({
		// Documented as required for all three session operations, including the unauthenticated
		// POST.
		@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
})
@ApiResponses({ @ApiResponse(code = 200, message = "Request is successful."),
		@ApiResponse(code = 403, message = "The authentication type is invalid.") })
public interface ISessionAPI {

	// The response needs HttpServletResponse so the implementation can add the sID cookie
	// alongside the returned Session. The 403 declared here replaces the interface-level 403 text
	// with the authentication-failure meaning.
	@POST
	@RequiresAuthentication(false)
	@ApiOperation(value = "Create a Session", notes = "Authenticate a user, and return a session object and an ID (sID) as a Set-Cookie Response header to use in subsequent calls to other APIs. The same sID can be applied to both the SOAP web services API and the REST API.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
	@ApiResponses({@ApiResponse(code = 403, message = "Authentication failed.") })
	Session createSession(@Context HttpServletRequest request, @Context HttpServletResponse response,
                          @ApiParam(name = "credentials", value = "The credentials for authentication.", required = true) DSCredentials credentials)
			throws Exception;

	// Takes no body or ID. `current` is a fixed path segment, and the session is found from the
	// already authenticated request.
	@GET
	@Path("current")
	@ApiOperation(value = "Describe the Current Session", notes = "Describe a current session. Authentication must be done via an sID cookie returned by the create a session endpoint.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
	Session describeSession(@Context HttpServletRequest request);

	// Returns no body. The request is needed to find the caller's session ID, and the response is
	// needed to send the expiring cookie.
	@DELETE
	@Path("current")
	@ApiOperation(value = "End a Session", notes = "Ends the client session. The given session ID will not be usable after this call. The response will remove the sID cookie.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
	void endSession(@Context HttpServletRequest request, @Context HttpServletResponse response);
}
