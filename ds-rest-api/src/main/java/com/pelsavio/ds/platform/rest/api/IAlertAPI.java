/*
 * Declares the JSON alerts resource for listing, describing and dismissing alerts, either outright
 * or for one target, with the session ID taken from the sID cookie. The dismissed query flag is
 * accepted by both read calls.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.alerts.DescribeAlertResponse;
import com.pelsavio.ds.platform.rest.object.alerts.ListAlertsResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The path-bound methods take alertID as a primitive int, so a non-numeric segment gets 404 from
 * JAX-RS and never arrives as null. listAlerts instead takes a boxed Integer, which is null when
 * the alertID query parameter is omitted, as are op, maxItems and dismissed.
 */
@Path("/alerts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IAlertAPI {

    //
    // List Alerts
    //

    @GET
    ListAlertsResponse listAlerts(
            @CookieParam("sID") String sessionID,
            @QueryParam("alertID") Integer alertID,
            @QueryParam("op") String op,
            @QueryParam("maxItems") Integer maxItems,
            @QueryParam("dismissed") Boolean dismissed
    ) throws Exception;


    //
    // Describe Alert
    //

    @GET
    @Path("{alertID}")
    DescribeAlertResponse describeAlert(
        @CookieParam("sID") String sessionID,
        @PathParam("alertID") int alertID,
        @QueryParam("dismissed") Boolean dismissed
    ) throws Exception;


    //
    // Dismiss Alert
    //

    @DELETE
    @Path("{alertID}")
    void dismissAlert(
        @CookieParam("sID") String sessionID,
        @PathParam("alertID") int alertID
    ) throws Exception;


    //
    // Dismiss Alert for Target
    //

    @DELETE
    @Path("{alertID}/target/{targetID}")
    void dismissAlertForTarget(
        @CookieParam("sID") String sessionID,
        @PathParam("alertID") int alertID,
        @PathParam("targetID") Integer targetID
    ) throws Exception;


}
