/*
 * Declares the deprecated integration resource. Its CM calls return host, host-group and
 * device-status data as octet-stream Responses, and a DELETE clears a snapshot. The session is
 * always the sID query parameter.
 */
package com.pelsavio.ds.platform.rest.api;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("integration")
@Deprecated
public interface IIntegrationAPI {


    /**
     * checkNew is a primitive boolean, so leaving it out of the URL binds false. maxItems and
     * header are boxed and arrive as null when absent.
     */
    @GET @Path("CM/getHostsRegistration")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    Response getHostsRegistration(@QueryParam("sID") String sessionID, @QueryParam("checkNew") boolean checkNew,
                                          @QueryParam("maxItems") Integer maxItems, @QueryParam("header") Integer header) throws Exception;

    @GET @Path("CM/getHostGroupsRegistration")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    Response getHostGroupsRegistration(@QueryParam("sID") String sessionID, @QueryParam("checkNew") boolean checkNew,
                                          @QueryParam("header") Integer header) throws Exception;
    /**
     * full likewise binds false when omitted, while fromHostId, maxItems and header are null when
     * absent.
     */
    @GET @Path("CM/deviceStatus")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    Response getHostStatus(
            @QueryParam("sID") String sessionID,
            @QueryParam("full") boolean full,
            @QueryParam("fromHostId") Integer fromHostId,
            @QueryParam("maxItems") Integer maxItems,
            @QueryParam("header") Integer header) throws Exception;

    /**
     * Declares text/plain output but returns void, so a successful call answers 204 with no body.
     */
    @DELETE @Path("CM/clearSnapshot")
    @Produces({MediaType.TEXT_PLAIN})
    void clearSnapshot(@QueryParam("sID") String sessionID) throws Exception;
}
