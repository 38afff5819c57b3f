/*
 * IEventAPI declares three GET routes under events for payload log events, which a JAX-RS runtime
 * binds to an implementation: a raw octet-stream download, a filtered list, and a single event by
 * ID.
 */
package com.pelsavio.ds.network.rest.api;

import com.pelsavio.ds.network.rest.object.DescribePayloadLogEventResponse;
import com.pelsavio.ds.network.rest.object.ListPayloadLogEventsResponse;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("events")
public interface IEventAPI {

    /**
     * Returns payload logs as a raw octet-stream body. The session ID comes in as a query
     * parameter here, where the SSL configuration calls read it from a cookie.
     */
    @GET
    @Path("payloadloginmcp")
    @Produces("application/octet-stream")
    Response getPayloadLogsInMCP(@QueryParam(value="eventId")Long eventId,
                                 @QueryParam(value="eventIdOp")String eventIdOp,
                                 @QueryParam(value="maxItems") Integer maxItems,
                                 @QueryParam(value="header") Integer header,
                                 @QueryParam(value="sID") String sID) throws Exception;

    /**
     * Reads sID from the cookie; each filter pairs a value with an operator parameter, and boxed
     * types let absent parameters arrive as null. Query names match case-sensitively, so eventIDOp
     * here and eventIdOp in the download route are distinct.
     */
    @GET
    @Path("payloadlog")
    public ListPayloadLogEventsResponse listEvents(@CookieParam("sID") String sID,
                                                   @QueryParam("eventID") Long eventID,
                                                   @QueryParam("eventIDOp") String eventIDOp,
                                                   @QueryParam("eventTime") Long eventTime,
                                                   @QueryParam("eventTimeOp") String eventTimeOp,
                                                   @QueryParam("maxItems") Integer maxItems) throws Exception;

    /**
     * Matches payloadlog followed by one more segment; a non-numeric eventID fails conversion and
     * JAX-RS answers 404 without calling the method.
     */
    @GET
    @Path("payloadlog/{eventID}")
    public DescribePayloadLogEventResponse describeEvent(@CookieParam("sID") String sID,
                                                         @PathParam("eventID") Long eventID) throws Exception;

}
