/*
 * Declares the JAX-RS contract for actions on a GCP connector. An action is created with POST on
 * gcpconnectors/{gcpConnectorID}/actions and read back by its own ID beneath that path. Both
 * operations carry RequiresRights("canManageCloud"), take JSON, and get the servlet request
 * injected through @Context. The connector ID is an Integer while the action ID is a Long.
 */
package com.pelsavio.ds.api.base.gcpconnector.action.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.gcpconnector.action.objects.GCPConnectorAction;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.ResponseHeader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Every route nests under a numeric connector ID. For example, POST gcpconnectors/7/actions
 * creates an action on connector 7, and GET gcpconnectors/7/actions/15 describes action 15 of
 * connector 7.
 */
@Path("gcpconnectors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "GCP Connector Actions", authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams({
        // Documents the api-version header as required on both operations. It is Swagger
        // documentation only and is not a method parameter.
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true),
})
@ApiResponses({
        // These codes are documented for both operations, and each method adds its own 403 and 404
        // wording.
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted.")
})
public interface IGCPConnectorActionAPI {

    /**
     * create a gcp connector action
     *
     * @param gcpConnectorID the gcp connectorID number
     * @return an instance of GCP Connector Action
     * @throws Exception
     */
    @POST
    @RequiresRights("canManageCloud")
    @Path("{gcpConnectorID: \\d+}/actions")
    @ApiOperation(value = "Create a connector action",
            notes = "Create a connector action by connector ID.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    @ApiResponses({
            // In the implementation, a 404 can come from a missing connector or from an action
            // type that produces no job.
            @ApiResponse(code = 403, message = "Not authorized to view the action."),
            @ApiResponse(code = 404, message = "The action does not exist.")
    })
    GCPConnectorAction createGCPConnectorAction(@Context HttpServletRequest request,
                                                @ApiParam("The ID number of the GCP Connector.") @PathParam("gcpConnectorID") Integer gcpConnectorID,
                                                @ApiParam(value = "The property of the new GCP Connector action.", name = "gcpConnectorAction", required = true) GCPConnectorAction gcpConnectorAction
                                                ) throws Exception;

    /**
     * Describe an GCP Connector action
     * @param gcpConnectorID The ID number of the GCP connector.
     * @param actionID the connector action ID number
     * @return the instance of GCPConnectorAction
     * @throws Exception
     */
    @GET
    @RequiresRights("canManageCloud")
    @Path("{gcpConnectorID: \\d+}/actions/{actionID: \\d+}")
    @ApiOperation(value = "Describe a connector action",
            notes = "Describe a connector action by connector ID and action ID.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    @ApiResponses({
            // The implementation also checks that the action belongs to the path's connector and
            // answers 400 when it does not, so action 15 cannot be read through another
            // connector's path.
            @ApiResponse(code = 403, message = "Not authorized to view the action."),
            @ApiResponse(code = 404, message = "The action does not exist.")
    })
    GCPConnectorAction describeGCPConnectorAction (@Context HttpServletRequest request,
                                                @ApiParam("The ID number of the GCP Connector.") @PathParam("gcpConnectorID") Integer gcpConnectorID,
                                                @ApiParam("The ID number of the GCP Connector action.") @PathParam("actionID") Long actionID) throws Exception;
}
