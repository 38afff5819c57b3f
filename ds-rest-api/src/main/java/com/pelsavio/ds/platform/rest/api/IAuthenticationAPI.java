/*
 * Declares the authentication resource: four login variants take credentials as XML or JSON and
 * answer plain text, alongside logout and signing in as a tenant by name.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.DSCredentials;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("authentication")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces(MediaType.TEXT_PLAIN)
public interface IAuthenticationAPI {

    @POST @Path("login/primary") String loginPrimaryTenant(DSCredentials credentials) throws Exception;
    @POST @Path("login") String login(DSCredentials credentials) throws Exception;

    @POST @Path("login/sso") String loginSSO(DSCredentials credentials) throws Exception;
    @POST @Path("login/nonce") String loginForNonce(DSCredentials credentials) throws Exception;


    // Here the session ID arrives as the sID query parameter, not a cookie. This is the only
    // method in the interface that declares no checked exception.
    @DELETE @Path("logout") String endSession(@QueryParam("sID") String sessionID);

    // GET with the tenant name as a path segment. The current session is passed in the sID query
    // parameter, and the answer is plain text like the logins.
    @GET @Path("signinastenant/name/{tenantName}") String signInAsTenant(
            @PathParam("tenantName") String tenantName, @QueryParam("sID") String sessionID) throws Exception;
}
