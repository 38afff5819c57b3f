/*
 * Declares the JSON REST contract for actions on a vCenter connector: a POST that creates an
 * action under a connector, and a GET that reads one back by its numeric ID. Both operations sit
 * under vcenterconnectors/{virtualID}/actions and require the canManageVirtual right. Both receive
 * the servlet request through @Context, so the implementation can read per-request state from it.
 * The interface carries only routing, documentation and authorization metadata, and the behaviour
 * comes from the class that implements it.
 */
package com.pelsavio.ds.api.base.vcenterconnector.action.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.vcenterconnector.action.objects.VCenterConnectorAction;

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

@Path("vcenterconnectors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = { "vCenter Connector Actions" }, authorizations = { @Authorization("DefaultAuthentication") })
@ApiImplicitParams({
        // The api-version header is documented once here as required for every operation in the
        // interface. No method parameter binds it, so the signatures below never see its value.
        @ApiImplicitParam(name = "api-version",
                value = "Version of the API being called.",
                dataType = "string",
                paramType = "header",
                required = true)
})
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Successful operation."),
        @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted.") })
public interface IVCenterConnectorActionAPI {
    /**
     * Create an action for one vCenter connector
     *
     * @param request
     * @param virtualID
     *            - ID of the vCenter Connector to get.
     * @param action
     *            - the action to create.
     * @return The newly created action.
     * @throws Exception
     */
    @POST
    @RequiresRights({"canManageVirtual"})
    @Path("{virtualID: \\d+}/actions")
    @ApiOperation(
            value = "Create a connector action",
            notes = "Create a connector action by connector ID.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version",
                        description = "Version of the DSM which responded to the API call.",
                        response = String.class)
            }
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view the action."),
            @ApiResponse(code = 404, message = "The action does not exist.")
    })
    public VCenterConnectorAction createVCenterConnectorAction(
            @Context HttpServletRequest request,
            @ApiParam(value = "ID number of the vCenter connector.")
            @PathParam("virtualID") Integer virtualID,
            @ApiParam(value = "Property of the new vCenter connector action.", name = "vCenterConnectorAction",
                    required = true) VCenterConnectorAction action)
        throws Exception;

    /**
     * Describe the action of one vCenter connector
     *
     * @param request
     * @param virtualID
     *            - ID of the vCenter Connector to get.
     * @param actionID
     *            - ID of the action of the vCenter Connector to get.
     * @return The requested action.
     * @throws Exception
     */
    @GET
    @RequiresRights({ "canManageVirtual" })
    @Path("{virtualID: \\d+}/actions/{actionID: \\d+}")
    @ApiOperation(
            value = "Describe a connector action",
            notes = "Describe a connector action by connector ID and action ID.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version",
                        description = "Version of the DSM which responded to the API call.",
                        response = String.class)
            }
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view the action."),
            @ApiResponse(code = 404, message = "The action does not exist.")
    })
    public VCenterConnectorAction describeVCenterConnectorAction(
            @Context HttpServletRequest request,
            @ApiParam(value = "ID number of the vCenter connector.")
            @PathParam("virtualID") Integer virtualID,
            @ApiParam(value = "ID number of the vCenter connector action.")
            @PathParam("actionID") Long actionID)
        throws Exception;
}
