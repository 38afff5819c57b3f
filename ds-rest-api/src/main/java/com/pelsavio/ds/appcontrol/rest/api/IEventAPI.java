/*
 * Declares read-only JAX-RS endpoints for application control events under events/appcontrol: one
 * returns a single event and one returns a filtered list.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.DescribeEventResponse;
import com.pelsavio.ds.appcontrol.rest.object.ListEventsResponse;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("events")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface IEventAPI {
	@GET
	@Path("appcontrol/{eventID}")
	public DescribeEventResponse describeEvent(@CookieParam(value="sID") String sessionID, @PathParam(value="eventID") Long eventID) throws Exception;

	// The eventTime filter is a Long paired with the eventTimeOp string, and any omitted parameter
	// arrives as null.
	@GET
	@Path("appcontrol")
	public ListEventsResponse listEvents(@CookieParam(value="sID") String sessionID, @QueryParam(value="eventID") Long eventID, @QueryParam(value="eventIDOp") String eventIDOp, @QueryParam(value="eventTime") Long eventTime, @QueryParam(value="eventTimeOp") String eventTimeOp, @QueryParam(value="maxItems") Integer maxItems) throws Exception;
}
