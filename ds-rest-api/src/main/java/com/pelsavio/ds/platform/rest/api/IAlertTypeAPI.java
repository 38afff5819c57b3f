/*
 * Declares the JSON alert-types resource for listing and describing alert types, modifying one
 * with POST and resetting one with DELETE, all keyed by the sID session cookie. The overrides flag
 * is accepted by both reads. Modify and reset share the {alertTypeID} path with describe, so the
 * verb selects the operation.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.alerttypes.DescribeAlertTypeResponse;
import com.pelsavio.ds.platform.rest.object.alerttypes.ListAlertTypesResponse;
import com.pelsavio.ds.platform.rest.object.alerttypes.ModifyAlertTypeRequest;
import com.pelsavio.ds.platform.rest.object.alerttypes.ModifyAlertTypeResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * In listAlertTypes every query parameter is boxed, so an omitted one arrives as null. The
 * path-bound methods take alertTypeID as a primitive int, and a non-numeric segment fails
 * conversion, giving 404 before the method runs.
 */
@Path("/alert-types")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IAlertTypeAPI {

    //
    // List Alert Types
    //

    @GET
    ListAlertTypesResponse listAlertTypes(
            @CookieParam("sID") String sessionID,
            @QueryParam("alertTypeID") Integer alertTypeID,
            @QueryParam("op") String op,
            @QueryParam("maxItems") Integer maxItems,
            @QueryParam("overrides") Boolean overrides
    ) throws Exception;


    //
    // Describe Alert Type
    //

    @GET
    @Path("{alertTypeID}")
    DescribeAlertTypeResponse describeAlertType(
            @CookieParam("sID") String sessionID,
            @PathParam("alertTypeID") int alertTypeID,
            @QueryParam("overrides") Boolean overrides
    ) throws Exception;


    //
    // Modify Alert Type
    //

    @POST
    @Path("{alertTypeID}")
    ModifyAlertTypeResponse modifyAlertType(
            @CookieParam("sID") String sessionID,
            @PathParam("alertTypeID") int alertTypeID,
            ModifyAlertTypeRequest request
    ) throws Exception;


    //
    // Reset Alert Type
    //

    @DELETE
    @Path("{alertTypeID}")
    void resetAlertType(
            @CookieParam("sID") String sessionID,
            @PathParam("alertTypeID") int alertTypeID
    ) throws Exception;


}
