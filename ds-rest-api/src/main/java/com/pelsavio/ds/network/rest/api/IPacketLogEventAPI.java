/*
 * Declares a JAX-RS resource at the "events" path with two GET operations on packet log events:
 * one lists events filtered by id, time and item count, and one returns a single event by its id.
 * Both take the session id from the "sID" cookie and may throw any exception.
 */
package com.pelsavio.ds.network.rest.api;

import com.pelsavio.ds.network.rest.object.DescribePacketLogEventResponse;
import com.pelsavio.ds.network.rest.object.ListPacketLogEventsResponse;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("events")
public interface IPacketLogEventAPI {

    /**
     * All filters are boxed types, so an omitted query parameter arrives as null, not zero.
     */
    @GET
    @Path("packetlog")
    public ListPacketLogEventsResponse listEvents(@CookieParam("sID") String webServiceSessionID,
                                                  @QueryParam("eventID") Long eventID,
                                                  @QueryParam("eventIDOp") String eventIDOp,
                                                  @QueryParam("eventTime") Long epochDate,
                                                  @QueryParam("eventTimeOp") String eventTimeOp,
                                                  @QueryParam("maxItems") Integer maxItems) throws Exception;

    /**
     * The event id comes from the last path segment, as in "packetlog/42".
     */
    @GET
    @Path("packetlog/{eventID}")
    public DescribePacketLogEventResponse describeEvent(@CookieParam("sID") String webServiceSessionID,
                                                        @PathParam("eventID") Long eventID) throws Exception;
}
