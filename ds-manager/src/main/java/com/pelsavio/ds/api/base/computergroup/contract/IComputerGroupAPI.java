/*
 * Declares the JAX-RS contract for computer groups under computergroups: listing, filtered search,
 * creation, lookup, modification and deletion. Three operations use POST and differ by path alone:
 * the bare collection creates, the literal search segment searches, and a numeric ID modifies.
 * This works because the ID template matches digits only. Read operations name no right, while
 * create, modify and delete all name canAddAndRemoveHostGroups through @RequiresRights. Each
 * method takes the servlet request via @Context so the implementation can read the caller's
 * context from it.
 */
package com.pelsavio.ds.api.base.computergroup.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.computergroup.objects.ComputerGroup;
import com.pelsavio.ds.api.base.computergroup.objects.ComputerGroups;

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
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The Computer Groups API Interface
 *
 */
@Path("computergroups")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"Computer Groups"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
        // Declared once on the type, this header applies to all six operations, and none of the
        // methods has a parameter for it.
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
})
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view computer groups.")
})
public interface IComputerGroupAPI {
    // GET on the collection takes no filter; ComputerGroupAPI answers it by running the search
    // with a null filter, so list and search apply the same visibility rules.
    @GET
    @ApiOperation(value = "List Computer Groups",
            notes = "Lists all computer groups.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    ComputerGroups listComputerGroups(
            // No rights required
            @Context HttpServletRequest request
    ) throws Exception;

    // Search is a POST so the SearchFilter can travel in the JSON body, which is optional; the
    // literal search segment cannot collide with the ID route because that template accepts digits
    // only.
    @POST
    @Path("search")
    @ApiOperation(value = "Search Computer Groups",
            notes = "Search for computer groups using optional filters.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    ComputerGroups searchComputerGroups(
            // No rights required
            @Context HttpServletRequest request,
            @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter
    ) throws Exception;

    // Create is a POST on the collection itself; its body is marked required, and ComputerGroupAPI
    // answers a missing body with BadRequestException.
    @POST
    @RequiresRights("canAddAndRemoveHostGroups")
    @ApiOperation(value = "Create a Computer Group",
            notes = "Create a new computer group.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to create computer groups.")
    })
    ComputerGroup createComputerGroup(
            @Context HttpServletRequest request,
            @ApiParam(name = "computerGroup", value = "The settings of the new computer group.", required = true) ComputerGroup computerGroup
    ) throws Exception;

    // A numeric ID that names no group yields 404, while a group the caller may not view yields
    // the 403 from the type-level responses.
    @GET
    @Path("{computerGroupID : \\d+}")
    @ApiOperation(value = "Describe a Computer Group",
            notes = "Describe a computer group by ID.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "The computer group does not exist.")
    })
    ComputerGroup describeComputerGroup(
            // No rights required to view an existing computer group
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the computer group to describe.") @PathParam("computerGroupID") Integer computerGroupID
    ) throws Exception;

    // Modify is a partial update: a null element in the body leaves the stored value unchanged.
    // Unlike create, the body is not marked required here, though ComputerGroupAPI still rejects a
    // null body.
    @POST
    @Path("{computerGroupID : \\d+}")
    @RequiresRights("canAddAndRemoveHostGroups")
    @ApiOperation(value = "Modify a Computer Group",
            notes = "Modify a computer group by ID. Any unset elements will be left unchanged.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify computer groups or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The computer group does not exist.")
    })
    ComputerGroup modifyComputerGroup(
            // Users must have the Add and Remove Computer Groups right
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the computer group to modify.") @PathParam("computerGroupID") Integer computerGroupID,
            @ApiParam(name = "computerGroup", value = "The settings of the computer group to modify.") ComputerGroup computerGroup
    ) throws Exception;

    // Delete returns void, so a successful call has no response body; only a 403 is documented
    // beyond the type-level responses.
    @DELETE
    @Path("{computerGroupID : \\d+}")
    @RequiresRights("canAddAndRemoveHostGroups")
    @ApiOperation(value = "Delete a Computer Group",
            notes = "Delete a computer group by ID.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to delete computer groups.")
    })
    void deleteComputerGroup(
            // Users must have the Add and Remove Computer Groups right
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the computer group to delete.") @PathParam("computerGroupID") Integer computerGroupID
    ) throws Exception;

}
