/*
 * Declares read-only JAX-RS GET endpoints under widgets/network that return dashboard counter and
 * history data as JSON or XML, chosen by the request's Accept header. Six paths start with top5
 * and come in detected and prevented pairs for packets, application types and payloads. Three more
 * return bar-chart history as BarDataListing.
 */
package com.pelsavio.ds.network.rest.api;

import com.pelsavio.ds.network.rest.object.CounterApplicationTypeListing;
import com.pelsavio.ds.network.rest.object.CounterPacketListing;
import com.pelsavio.ds.network.rest.object.CounterPayloadListing;
import com.pelsavio.ds.platform.rest.object.BarDataListing;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * The interface is marked deprecated. The session ID travels here as the sID query parameter, not
 * as a cookie as in the SSL configuration API, so it appears in request URLs.
 */
@Path("widgets/network")
@Produces({"application/json", "application/xml"})
@Deprecated
public interface IWidgetsAPI {
    
    // timescale is a primitive int, so when the query parameter is absent JAX-RS injects 0 rather
    // than null; every method here behaves the same way.
    @GET
    @Path("top5PacketsDetectedWidget")
    CounterPacketListing getTop5PacketsDetectedWidget (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
    @GET
    @Path("top5PacketsPreventedWidget")
    CounterPacketListing getTop5PacketsPreventedWidget (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
    @GET
    @Path("top5ApplicationTypesDetectedWidget")
    CounterApplicationTypeListing getTop5ApplicationTypesDetectedWidge (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
    @GET
    @Path("top5ApplicationTypesPreventedWidget")
    CounterApplicationTypeListing getTop5ApplicationTypesPreventedWidge (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;

    @GET
    @Path("top5PayloadDetectedWidget")
    CounterPayloadListing getTop5PayloadDetectedWidget (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
    @GET
    @Path("top5PayloadPreventedWidget")
    CounterPayloadListing getTop5PayloadPreventedWidget (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
    @GET
    @Path("packetHistoryWidget")
    BarDataListing getPacketHistoryWidget (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
    @GET
    @Path("payloadLogHistoryWidget")
    BarDataListing getPayloadLogHistoryWidget (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
    @GET
    @Path("trafficAnalysisHistoryWidget")
    BarDataListing getTrafficAnalysisHistoryWidget (@QueryParam("sID") String sID, @QueryParam("timescale") int timescale) throws Exception;
    
}
