/*
 * JAX-RS contract for reading integrity events under events/integrity, answering in JSON or XML.
 * Both calls take the session ID from the sID cookie. listEvents filters by event ID and event
 * time, each paired with its own operator string, and caps the count with maxItems.
 */
package com.pelsavio.ds.integrity.rest.api;

import com.pelsavio.ds.integrity.rest.object.DescribeEventResponse;
import com.pelsavio.ds.integrity.rest.object.ListEventsResponse;

import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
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
    @Path("integrity")
    public ListEventsResponse listEvents(
            @CookieParam("sID") String sID, 
            @QueryParam("eventID") Long eventID,
            @QueryParam("eventIDOp") String eventIDOp,
            @QueryParam("eventTime") Long eventTime,
            @QueryParam("eventTimeOp") String eventTimeOp,
            @QueryParam("maxItems") Integer maxItems,
            @QueryParam("extendedDesc") @DefaultValue("false") boolean extendedDesc
    ) throws Exception;
    
    // Fetches one event by the ID taken from the path; extendedDesc is false when the query
    // parameter is absent, as in listEvents.
    @GET
    @Path("integrity/{eventID}")
    public DescribeEventResponse describeEvent(
            @CookieParam("sID") String sID, 
            @PathParam("eventID") Long eventID,
            @QueryParam("extendedDesc") @DefaultValue("false") boolean extendedDesc
    ) throws Exception;
     
}
