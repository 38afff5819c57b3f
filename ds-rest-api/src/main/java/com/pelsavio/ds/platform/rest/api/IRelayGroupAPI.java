/*
 * Declares the JAX-RS contract for relay groups under the relay-groups path; every method
 * exchanges JSON and reads the sID cookie. The root path takes GET for a listing and POST for
 * creation, while {relayGroupID} takes GET, POST and DELETE to read, change and remove one group.
 * Two read-only sub-paths list that group's hosts and its available update sources. Paths with an
 * ID bind it to a primitive int, so a non-numeric segment fails parameter conversion before any
 * implementation runs.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.relaygroups.CreateRelayGroupRequest;
import com.pelsavio.ds.platform.rest.object.relaygroups.CreateRelayGroupResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.DescribeRelayGroupResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ListAvailableUpdateSourcesResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ListRelayGroupHostsResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ListRelayGroupsResponse;
import com.pelsavio.ds.platform.rest.object.relaygroups.ModifyRelayGroupRequest;
import com.pelsavio.ds.platform.rest.object.relaygroups.ModifyRelayGroupResponse;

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

@Path("relay-groups")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IRelayGroupAPI {
    /**
     * The expanded, paging and sort options are boxed, so any left out of the query string arrive
     * as null and the implementation must choose its own defaults.
     */
    @GET
    ListRelayGroupsResponse listRelayGroups(@CookieParam("sID") String sID,
                                            @QueryParam("expanded") Boolean expanded,
                                            @QueryParam("maxItems") Integer maxItems,
                                            @QueryParam("sortBy") String sortBy,
                                            @QueryParam("ascending") Boolean ascending,
                                            @QueryParam("offset") Integer offset,
                                            @QueryParam("background") Boolean background) throws Exception;

    @GET
    @Path("{relayGroupID}")
    DescribeRelayGroupResponse describeRelayGroup(@CookieParam("sID") String sID,
                                                  @PathParam("relayGroupID") int relayGroupID,
                                                  @QueryParam("expanded") Boolean expanded) throws Exception;

    /**
     * Only maxItems limits this listing; it takes no sort or offset parameters, unlike the hosts
     * listing below.
     */
    @GET
    @Path("{relayGroupID}/available-update-sources")
    ListAvailableUpdateSourcesResponse listAvailableUpdateSources(@CookieParam("sID") String sID,
                                                  @PathParam("relayGroupID") int relayGroupID,
                                                  @QueryParam("maxItems") Integer maxItems) throws Exception;

    @GET
    @Path("{relayGroupID}/hosts")
    ListRelayGroupHostsResponse listRelayGroupHosts(@CookieParam("sID") String sID,
                                                    @PathParam("relayGroupID") int relayGroupID,
                                                    @QueryParam("maxItems") Integer maxItems,
                                                    @QueryParam("sortBy") String sortBy,
                                                    @QueryParam("ascending") Boolean ascending,
                                                    @QueryParam("offset") Integer offset) throws Exception;

    @POST
    @Path("{relayGroupID}")
    ModifyRelayGroupResponse modifyRelayGroup(@CookieParam("sID") String sID,
                                              @PathParam("relayGroupID") int relayGroupID,
                                              ModifyRelayGroupRequest request) throws Exception;

    /**
     * A void return makes a successful delete answer with 204 No Content and no JSON body.
     */
    @DELETE
    @Path("{relayGroupID}")
    void deleteRelayGroup(@CookieParam("sID") String sID,
                          @PathParam("relayGroupID") int relayGroupID) throws Exception;

    /**
     * Shares the bare collection path with listRelayGroups, and JAX-RS picks between them by HTTP
     * method; the request body carries the new group, and no ID appears in the URL.
     */
    @POST
    CreateRelayGroupResponse createRelayGroup(@CookieParam("sID") String sID, CreateRelayGroupRequest request) throws Exception;
}
