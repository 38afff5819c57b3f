/*
 * Declares the JAX-RS metering billing endpoints under the "mms" path, producing JSON or XML. Both
 * GET methods take a start date, an end date and a session id as query parameters and differ only
 * in the listing type they return.
 */
package com.pelsavio.ds.awsmarketplace.rest.api;

import com.pelsavio.ds.awsmarketplace.rest.object.MMSDetailsListing;
import com.pelsavio.ds.awsmarketplace.rest.object.MMSSummaryListing;

import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("mms")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
public interface IBillingAPI {
    @GET
    @Path("summary")
    MMSSummaryListing getSummaryList(@QueryParam("startDate") Date startDate, @QueryParam("endDate") Date endDate, @QueryParam("sID") String sID)
            throws Exception;

    @GET
    @Path("details")
    MMSDetailsListing getDetailsList(@QueryParam("startDate") Date startDate, @QueryParam("endDate") Date endDate, @QueryParam("sID") String sID)
            throws Exception;
}
