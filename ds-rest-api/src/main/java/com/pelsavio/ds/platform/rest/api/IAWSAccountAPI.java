/*
 * Declares the JSON resource under cloudaccounts/aws for adding, reading, syncing, updating and
 * deleting AWS accounts. Each call carries the caller's session ID in the sID cookie. Every call
 * except addAccount addresses one account by the internalID path segment.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.cloud.AddAwsAccountRequest;
import com.pelsavio.ds.platform.rest.object.cloud.AddAwsAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.GetAwsAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.UpdateAwsAccountRequest;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("cloudaccounts/aws")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface IAWSAccountAPI {

    ///////////////////////////////////////////////////////////////////////////
    // Account Operations
    ///////////////////////////////////////////////////////////////////////////
    @POST
    AddAwsAccountResponse addAccount(@CookieParam("sID") String sessionID, AddAwsAccountRequest request) throws Exception;

    /**
     * internalID is an Integer path parameter, so JAX-RS rejects a non-numeric segment with 404
     * before the method runs.
     */
    @DELETE
    @Path("{internalID}")
    void deleteAccount(@CookieParam("sID") String sessionID, @PathParam("internalID") Integer internalID) throws Exception;

    /**
     * Sync is a POST to a sub-path, which keeps it apart from the GET and DELETE on the bare
     * {internalID} path and from the POST on the root.
     */
    @POST
    @Path("{internalID}/sync")
    void syncAccount(@CookieParam("sID") String sessionID, @PathParam("internalID") Integer internalID) throws Exception;

    @GET
    @Path("{internalID}")
    GetAwsAccountResponse getAccount(@CookieParam("sID") String sessionID, @PathParam("internalID") Integer internalID) throws Exception;

    /**
     * Updates use POST on {internalID}/update rather than PUT on {internalID}, and no body comes
     * back.
     */
    @POST
    @Path("{internalID}/update")
    void updateAccount(
            @CookieParam("sID") String sessionID, @PathParam("internalID") Integer internalID,
            UpdateAwsAccountRequest request) throws Exception;
}
