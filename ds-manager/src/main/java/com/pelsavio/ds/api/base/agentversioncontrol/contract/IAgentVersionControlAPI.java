/*
 * Declares the JAX-RS and Swagger contract for reading and changing the agent version controls
 * under one agent version control profile. The profile ID in the class-level path is shared by
 * every operation, and each method adds to it a GET, a POST to "search", a GET by control ID, or a
 * POST with a body. All operations send and receive JSON and are documented as requiring an
 * api-version header. Only the modify operation has a rights annotation. Behavior lives in the
 * implementing class, and each method may throw any exception.
 */
package com.pelsavio.ds.api.base.agentversioncontrol.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl;
import com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControls;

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

/**
 * The \d+ pattern makes the path match only when the profile ID is all digits, so a request such
 * as agentversioncontrolprofiles/abc/agentversioncontrols matches no method here.
 */
@Path("agentversioncontrolprofiles/{agentVersionControlProfileID : \\d+}/agentversioncontrols")
@Produces({"application/json"})
@Consumes({"application/json"})
@Api(tags = {"Agent Version Controls"}, authorizations = {@Authorization("DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)})
@ApiResponses({@ApiResponse(code = 200, message = "Request is successful.")})
public interface IAgentVersionControlAPI {

    // A GET on the collection path, which has no extra path segment, lists every control of the
    // profile.
    @GET
    @ApiOperation(
            value = "List agent version controls",
            notes = "Lists all agent version controls.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    public AgentVersionControls listAgentVersionControls(
            @Context HttpServletRequest request,
            @ApiParam("The ID number of the agent version control profile.") @PathParam("agentVersionControlProfileID") Integer agentVersionControlProfileID
    ) throws Exception;

    // Search uses POST on the "search" subpath so the filter can travel as a JSON body rather than
    // as query parameters.
    @POST
    @Path("search")
    @ApiOperation(
            value = "Search agent version controls",
            notes = "Search for agent version controls using optional filters.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    public AgentVersionControls searchAgentVersionControls(
            @Context HttpServletRequest request,
            @ApiParam("The ID number of the agent version control profile.") @PathParam("agentVersionControlProfileID") Integer agentVersionControlProfileID,
            @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter
    ) throws Exception;

    @GET
    @Path("{agentVersionControlID : \\d+}")
    @ApiOperation(
            value = "Describe an agent version control",
            notes = "Describe an Agent Version Control by ID.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    @ApiResponses({@ApiResponse(code = 404, message = "The agent version control does not exist.")})
    public AgentVersionControl describeAgentVersionControl(
            @Context HttpServletRequest request,
            @ApiParam("The ID number of the agent version control profile.") @PathParam("agentVersionControlProfileID") Integer agentVersionControlProfileID,
            @ApiParam("The ID number of the agent version control to describe.") @PathParam("agentVersionControlID") Integer agentVersionControlID
    ) throws Exception;

    // A POST with no subpath is told apart from search by path: a POST to the collection root
    // modifies, while a POST to "search" searches.
    @POST
    @RequiresRights("canEditAgentVersionControls")
    @ApiOperation(
            value = "Modify agent version controls",
            notes = "Modify the agent version controls. Any unset elements will be left unchanged.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    public AgentVersionControls modifyAgentVersionControls(
            @Context HttpServletRequest request,
            @ApiParam("The ID number of the agent version control profile.") @PathParam("agentVersionControlProfileID") Integer agentVersionControlProfileID,
            @ApiParam(name = "agentVersionControls", value = "The agent version controls to modify.", required = true) AgentVersionControls agentVersionControls
    ) throws Exception;
}
