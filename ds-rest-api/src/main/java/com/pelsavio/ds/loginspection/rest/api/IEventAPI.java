/*
 * JAX-RS contract for log inspection events under events/logInspection, answering in JSON or XML.
 * Both calls read the session ID from the sID cookie. listEvents filters by event ID and by event
 * time, each with its own operator string, and limits the count with maxItems; describeEvent
 * returns the one event whose ID is in the path.
 */
package com.pelsavio.ds.loginspection.rest.api;

import com.pelsavio.ds.loginspection.rest.object.DescribeEventResponse;
import com.pelsavio.ds.loginspection.rest.object.ListEventsResponse;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("events")
@Produces({ "application/json", "application/xml"})
public interface IEventAPI
{
    @GET
    @Path("logInspection")
    public ListEventsResponse listEvents(
            @CookieParam("sID") String sID, 
            @QueryParam("eventID") Long eventID,
            @QueryParam("eventIDOp") String eventIDOp,
            @QueryParam("eventTime") Long eventTime,
            @QueryParam("eventTimeOp") String eventTimeOp,
            @QueryParam("maxItems") Integer maxItems
    ) throws Exception;
    
    @GET
    @Path("logInspection/{eventID}")
    public DescribeEventResponse describeEvent(
            @CookieParam("sID") String sID, 
            @PathParam("eventID") Long eventID
    ) throws Exception;
     
}
