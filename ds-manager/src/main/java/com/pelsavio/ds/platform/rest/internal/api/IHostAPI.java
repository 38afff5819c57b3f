/*
 * Declares the deprecated host endpoints under hosts, which accept and return XML or JSON. The
 * update can turn a host into a relay or change its non-group affinity setting, and the reads
 * return that affinity state, relay eligibility and basic host information. The session id arrives
 * in a different place depending on the method, so callers must match each one.
 */
package com.pelsavio.ds.platform.rest.internal.api;

import com.pelsavio.ds.platform.rest.internalobject.host.HostElement;
import com.pelsavio.ds.platform.rest.internalobject.host.UpdateHostRequest;
import com.pelsavio.ds.platform.rest.internalobject.host.UpdateHostResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("hosts")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Deprecated
public interface IHostAPI {
    @PUT
    @Path("{hostId}")
    public UpdateHostResponse updateHost(@PathParam("hostId") Integer hostId, UpdateHostRequest updateHostRequest) throws Exception;

    // Unlike the other GET methods here, this one reads sID from the query string rather than from
    // a cookie.
    @GET
    @Path("{hostId}/advancedSettings/affinity/{moduleCode}")
    public HostElement getHostAdvancedSettingNoneGroupAffinityState(@PathParam("hostId") Integer hostId,
                                                                    @PathParam("moduleCode") String moduleCode,
                                                                    @QueryParam("sID") String sId) throws Exception;

    // Overrides the class-level media types so the boolean is returned as plain text.
    @GET
    @Path("{hostId}/canAgentConvertToRelay")
    @Produces(MediaType.TEXT_PLAIN)
    public boolean canAgentConvertToRelay(@PathParam("hostId") Integer hostId, @CookieParam("sID") String sId) throws Exception;

    @GET
    @Path("{hostId}/hostInfo")
    public HostElement getHostInfo(@PathParam("hostId") Integer hostId, @CookieParam("sID") String sId) throws Exception;
}
