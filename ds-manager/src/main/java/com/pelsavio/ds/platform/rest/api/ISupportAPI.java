/*
 * JAX-RS contract for the endpoints under "support" that return diagnostics packages, one for the
 * manager itself and one for a given host. Both take the session ID from the sID cookie.
 */
package com.pelsavio.ds.platform.rest.api;

import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path( "support" )
public interface ISupportAPI
{
    /**
     * verbose is false when the query parameter is absent, and password is null when it is
     * omitted.
     */
    @GET
    @Path( "manager/diagnostics-package" )
    public Response getManagerDiagnosticsPackage( @CookieParam("sID") String sID, @DefaultValue("false") @QueryParam("verbose") boolean generateVerboseReport, @QueryParam("password") String password) throws Exception;

    @GET
    @Path( "hosts/{hostID}/diagnostics-package" )
    public Response getAgentDiagnosticsPackage( @CookieParam("sID") String sID, @PathParam ("hostID") Integer hostID) throws Exception;
}
