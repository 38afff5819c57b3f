/*
 * Declares the JAX-RS contract for the relays resource. One GET lists relays at the root path, and
 * three methods share the {hostID} sub-path, told apart only by HTTP verb. A DELETE on a nested
 * failure-record path completes the set. Every call receives the sID cookie and exchanges JSON
 * bodies, and the behaviour is left to implementing classes.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.relays.DescribeRelayResponse;
import com.pelsavio.ds.platform.rest.object.relays.DisableRelayResponse;
import com.pelsavio.ds.platform.rest.object.relays.ListRelaysResponse;
import com.pelsavio.ds.platform.rest.object.relays.ModifyRelayRequest;
import com.pelsavio.ds.platform.rest.object.relays.ModifyRelayResponse;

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

@Path("relays")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IRelayAPI {

    /**
     * Every filter and paging option is a boxed type, so a query parameter absent from the URL
     * reaches the implementation as null rather than as a default value.
     */
    @GET
    ListRelaysResponse listRelays(@CookieParam("sID") String sID,
                                  @QueryParam("maxItems") Integer maxItems,
                                  @QueryParam("sortBy") String sortBy,
                                  @QueryParam("ascending") Boolean ascending,
                                  @QueryParam("offset") Integer offset,
                                  @QueryParam("failed") Boolean failed,
                                  @QueryParam("background") Boolean background) throws  Exception;

    @GET
    @Path("{hostID}")
    DescribeRelayResponse describeRelay(@CookieParam("sID") String sID,
                                        @PathParam("hostID") int hostID) throws Exception;

    @POST
    @Path("{hostID}")
    ModifyRelayResponse modifyRelay(@CookieParam("sID") String sID,
                                    @PathParam("hostID") int hostID,
                                    ModifyRelayRequest request) throws Exception;

    /**
     * dryrun is nullable here; this DELETE returns a typed response, unlike the failure-record
     * DELETE below, whose void return yields an empty 204 reply.
     */
    @DELETE
    @Path("{hostID}")
    DisableRelayResponse disableRelay(@CookieParam("sID") String sID,
                       @PathParam("hostID") int hostID,
                       @QueryParam("dryrun") Boolean dryrun) throws Exception;

    @DELETE
    @Path("{hostID}/failure-record")
    void dismissRelayFailureRecord(@CookieParam("sID") String sID, @PathParam("hostID") Integer hostID) throws Exception;
}
