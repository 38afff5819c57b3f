/*
 * Deprecated JAX-RS contract under widgets/logInspection that serves a top-five log inspection
 * rule counter listing and history bar data.
 */
package com.pelsavio.ds.loginspection.rest.api;

import com.pelsavio.ds.loginspection.rest.object.CounterLogInspectionRuleListing;
import com.pelsavio.ds.platform.rest.object.BarDataListing;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("widgets/logInspection")
@Produces({ "application/json", "application/xml"})
@Deprecated
public interface IWidgetsAPI {
	
    // The session ID arrives as the sID query parameter, not a cookie; timescale is a primitive
    // int, so when the parameter is absent it arrives as 0.
    @GET
    @Path("top5LogInspectionRulesWidget")
    public CounterLogInspectionRuleListing getTop5LogInspectionRulesWidget(
            @QueryParam("sID") String sID,
            @QueryParam("timescale") int timescale
    ) throws Exception;
    
    @GET
    @Path("logInspectionHistoryWidget")
    public BarDataListing getLogInspectionHistoryWidget(
            @QueryParam("sID") String sID,
            @QueryParam("timescale") int timescale
    ) throws Exception;
}
