/*
 * Declares read-only system event endpoints under events: a filtered list and a lookup by event
 * id, both taking the session from the sID cookie. Unlike the other interfaces here, it sets no
 * media types.
 */
package com.pelsavio.ds.platform.rest.internal.api;

import com.pelsavio.ds.platform.rest.internalobject.DescribeSystemEventResponse;
import com.pelsavio.ds.platform.rest.internalobject.ListSystemEventsResponse;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("events")
public interface ISystemEventAPI {
    /**
     * All filters are boxed types, so an omitted query parameter arrives as null rather than zero.
     */
    @GET
    @Path("systemevent")
    public ListSystemEventsResponse listEvents(@CookieParam("sID") String sessionId, @QueryParam("eventID") Long eventId, @QueryParam("eventIDOp") String eventIdOp,
                                               @QueryParam("eventTime") Long eventTime, @QueryParam("eventTimeOp") String eventTimeOp,
                                               @QueryParam("maxItems") Integer maxItems) throws Exception;

    @GET
    @Path("systemevent/{eventID}")
    public DescribeSystemEventResponse describeEvent(@CookieParam("sID") String sessionId, @PathParam("eventID") Long eventId) throws Exception;
}
