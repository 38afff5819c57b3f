/*
 * Declares the JSON administrators resource for listing, creating, describing, modifying and
 * deleting administrators, plus per-page UI preferences. Every method reads the session ID from
 * the sID cookie. The administratorID path segment addresses one administrator. The same path
 * serves GET to describe, POST to modify and DELETE to delete, so the HTTP verb alone picks the
 * operation. UI preferences sit one level deeper and are keyed by administrator and pageName.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.administrators.CreateAdministratorRequest;
import com.pelsavio.ds.platform.rest.object.administrators.CreateAdministratorResponse;
import com.pelsavio.ds.platform.rest.object.administrators.DescribeAdministratorResponse;
import com.pelsavio.ds.platform.rest.object.administrators.ListAdministratorsResponse;
import com.pelsavio.ds.platform.rest.object.administrators.ModifyAdministratorRequest;
import com.pelsavio.ds.platform.rest.object.administrators.ModifyAdministratorResponse;
import com.pelsavio.ds.platform.rest.object.uipreferences.ListUIPreferencesResponse;
import com.pelsavio.ds.platform.rest.object.uipreferences.ModifyUIPreferencesRequest;
import com.pelsavio.ds.platform.rest.object.uipreferences.ModifyUIPreferencesResponse;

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
 * Paths below are relative to administrators. For example, GET administrators/7 reaches
 * describeAdministrator with administratorID 7, and POST administrators/7 reaches
 * modifyAdministrator. The list call's query parameters are all boxed types, so any left out of
 * the URL arrive as null rather than 0.
 */
@Path("administrators")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IAdministratorAPI {

    //
    // List Administrators
    //

    @GET
    ListAdministratorsResponse listAdministrators(
            @CookieParam("sID") String sessionID,
            @QueryParam("administratorID") Integer administratorID,
            @QueryParam("administratorIDOp") String administratorIDOp,
            @QueryParam("maxItems") Integer maxItems) throws Exception;


    //
    // Create Administrators
    //

    @POST
    CreateAdministratorResponse createAdministrator(
            @CookieParam("sID") String sessionID,
            CreateAdministratorRequest request
    ) throws Exception;


    //
    // Describe Administrator
    //

    @GET
    @Path("{administratorID}")
    DescribeAdministratorResponse describeAdministrator(
            @CookieParam("sID") String sessionID,
            @PathParam("administratorID") Integer administratorID
    ) throws Exception;


    //
    // Modify Administrator
    //

    @POST
    @Path("{administratorID}")
    ModifyAdministratorResponse modifyAdministrator(
            @CookieParam("sID") String sessionID,
            @PathParam("administratorID") Integer administratorID,
            ModifyAdministratorRequest request
    ) throws Exception;


    //
    // Delete Administrator
    //

    @DELETE
    @Path("{administratorID}")
    void deleteAdministrator(
            @CookieParam("sID") String sessionID,
            @PathParam("administratorID") Integer administratorID
    ) throws Exception;


    //
    // UI preferences of a page, for the signed-in administrator only
    //

    @GET
    @Path("{administratorID}/ui-preferences/{pageName}")
    ListUIPreferencesResponse listUIPreferences(
            @CookieParam("sID") String sessionID,
            @PathParam("administratorID") Integer administratorID,
            @PathParam("pageName") String pageName
    ) throws Exception;

    /**
     * Shares its path with listUIPreferences, where GET reads and POST sends a
     * ModifyUIPreferencesRequest. pageName binds one path segment, so under the default template
     * it cannot contain a slash.
     */
    @POST
    @Path("{administratorID}/ui-preferences/{pageName}")
    ModifyUIPreferencesResponse modifyUIPreferences(
            @CookieParam("sID") String sessionID,
            @PathParam("administratorID") Integer administratorID,
            @PathParam("pageName") String pageName,
            ModifyUIPreferencesRequest request
    ) throws Exception;


}
