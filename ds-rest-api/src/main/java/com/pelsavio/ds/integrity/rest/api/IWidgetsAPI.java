/*
 * Deprecated JAX-RS contract under widgets/integrity with two GET calls: one for a top-five
 * integrity rule counter listing and one for history bar data.
 */
package com.pelsavio.ds.integrity.rest.api;

import com.pelsavio.ds.integrity.rest.object.CounterIntegrityRuleListing;
import com.pelsavio.ds.platform.rest.object.BarDataListing;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("widgets/integrity")
@Produces({ "application/json", "application/xml"})
@Deprecated
public interface IWidgetsAPI {
	
    // Here sID is a query parameter, not a cookie; timescale is a primitive int, so an absent
    // parameter arrives as 0.
    @GET
    @Path("top5IntegrityRulesWidget")
    public CounterIntegrityRuleListing getTop5IntegrityRulesWidget(
            @QueryParam("sID") String sID,
            @QueryParam("timescale") int timescale
    ) throws Exception;
    
    @GET
    @Path("integrityHistoryWidget")
    public BarDataListing getIntegrityHistoryWidget(
            @QueryParam("sID") String sID,
            @QueryParam("timescale") int timescale
    ) throws Exception;
}
