/*
 * Declares the deprecated cloudaccounts resource, which accepts and returns XML or JSON, for
 * listing, creating, reading, updating, deleting, synchronizing and connection-testing cloud
 * accounts. The session ID arrives in three ways: the sID cookie for the list, the sID query
 * parameter for the per-account calls, and no bound parameter at all for create and update.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.cloud.CloudAccountElement;
import com.pelsavio.ds.platform.rest.object.cloud.CreateCloudAccountRequest;
import com.pelsavio.ds.platform.rest.object.cloud.CreateCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.DeleteCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.ListCloudAccountsResponse;
import com.pelsavio.ds.platform.rest.object.cloud.SynchronizeCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.TestCloudAccountResponse;
import com.pelsavio.ds.platform.rest.object.cloud.UpdateCloudAccountRequest;
import com.pelsavio.ds.platform.rest.object.cloud.UpdateCloudAccountResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("cloudaccounts")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Deprecated
public interface ICloudAccountAPI
{
    ///////////////////////////////////////////////////////////////////////////
    // Account Operations
    ///////////////////////////////////////////////////////////////////////////

    @GET
    ListCloudAccountsResponse listCloudAccounts(@CookieParam("sID") String sessionID) throws Exception;

    // cloudAccountID is an Integer path segment. In these per-account calls it comes first in the
    // parameter list, and the session comes last from the query string.
    @GET @Path("{cloudAccountID}")
    CloudAccountElement getCloudAccount(
            @PathParam("cloudAccountID") Integer cloudAccountID,
            @QueryParam("sID") String sessionID) throws Exception;

    // Binds only the request body; no cookie or query parameter is bound.
    @POST
    CreateCloudAccountResponse addCloudAccount(
            CreateCloudAccountRequest request
    ) throws Exception;

    // PUT on {cloudAccountID}, with the ID taken from the path and the changes from the body. Like
    // create, it binds no session parameter.
    @PUT @Path("{cloudAccountID}")
    UpdateCloudAccountResponse updateCloudAccount(
            @PathParam("cloudAccountID") Integer cloudAccountID,
            UpdateCloudAccountRequest request) throws Exception;

    // Unlike the AWS-only delete, this DELETE answers with a response object instead of no
    // content.
    @DELETE @Path("{cloudAccountID}")
    DeleteCloudAccountResponse deleteCloudAccount(
            @PathParam("cloudAccountID") Integer cloudAccountID,
            @QueryParam("sID") String sessionID) throws Exception;

    // Synchronize and test-connection are both PUT on sub-paths. This keeps them apart from the
    // GET, PUT and DELETE on the bare account path, and each returns its own response type.
    @PUT @Path("{cloudAccountID}/synchronize")
    SynchronizeCloudAccountResponse synchronizeCloudAccount(
            @PathParam("cloudAccountID") Integer cloudAccountID,
            @QueryParam("sID") String sessionID) throws Exception;

    @PUT @Path("{cloudAccountID}/testconnection")
    TestCloudAccountResponse testCloudAccountConnection(
            @PathParam("cloudAccountID") Integer cloudAccountID,
            @QueryParam("sID") String sessionID) throws Exception;

}
