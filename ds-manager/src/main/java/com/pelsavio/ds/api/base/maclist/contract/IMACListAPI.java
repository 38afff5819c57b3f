/*
 * Declares the JAX-RS contract for the maclists resource: listing, searching, creating,
 * describing, modifying and deleting MAC lists, all exchanging JSON. Class-level Swagger
 * annotations document a required api-version header and the 200 and 403 responses for every
 * operation. Each method adds its own notes, an X-DSM-Version response header and any extra status
 * codes. Each method also receives the servlet request through @Context, so an implementation can
 * read request attributes alongside the body or path ID.
 */
package com.pelsavio.ds.api.base.maclist.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.maclist.objects.MACList;
import com.pelsavio.ds.api.base.maclist.objects.MACLists;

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

/**
 * Every method path below is relative to this root, and the produced and consumed media types
 * apply to all methods, since none declares its own.
 */
@Path("maclists")
@Produces("application/json")
@Consumes("application/json")
@Api(tags = "MAC Lists", authorizations = @Authorization("DefaultAuthentication"))
@ApiImplicitParams({
        // Documented as an implicit parameter, so it appears on every operation in the generated
        // API description without being a Java method argument.
        @ApiImplicitParam(
                name = "api-version",
                value = "The version of the api being called.",
                paramType = "header",
                dataType = "string",
                required = true)
})
@ApiResponses({
        // These class-level responses apply to all operations; the method-level lists below add
        // codes such as 404 or give a more specific 403 message.
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view MAC lists.")
})
public interface IMACListAPI {

    // A GET on the bare root; unlike the search operation, it takes no filter.
    @GET
    @ApiOperation(
            value = "List MAC Lists",
            notes = "Lists all MAC lists.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            ))
    MACLists listMACLists(
            @Context HttpServletRequest httpServletRequest
    ) throws Exception;

    // Search uses POST so the filter can travel as a JSON body. The literal segment search cannot
    // collide with the ID paths, whose regex accepts digits only.
    @POST
    @Path("search")
    @ApiOperation(
            value = "Search MAC Lists",
            notes = "Search for MAC lists using optional filters.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            ))
    MACLists searchMACLists(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter
    ) throws Exception;

    // POST on the bare root creates, while POST on a numeric ID modifies, so only the path tells
    // the two apart. The rights annotation names the permission for creation, and the body is
    // marked required.
    @POST
    @RequiresRights("com.pelsavio.ds.network:canCreateNewMACLists")
    @ApiOperation(
            value = "Create a MAC List",
            notes = "Create a new MAC list.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            ))
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to create MAC lists.")
    })
    MACList createMACList(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(name = "macList", value = "The settings of the new MAC list.", required = true) MACList macList
    ) throws Exception;

    // The \d+ template regex routes only all-digit segments here, so a path like maclists/abc
    // matches none of the ID operations.
    @GET
    @Path("{macListID : \\d+}")
    @ApiOperation(
            value = "Describe a MAC List",
            notes = "Describe a MAC list by ID.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            ))
    @ApiResponses({
            @ApiResponse(code = 404, message = "The MAC list does not exist.")
    })
    MACList describeMACList(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "The ID number of the MAC list to describe.") @PathParam("macListID") Integer macListID
    ) throws Exception;

    // Documented as a partial update: elements left unset in the body keep their stored values.
    // The 403 covers both a missing right and a disallowed change.
    @POST
    @Path("{macListID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canEditMACListProperties")
    @ApiOperation(
            value = "Modify a MAC List",
            notes = "Modify a MAC list by ID. Any unset elements will be left unchanged.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            ))
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to modify MAC lists or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The MAC list does not exist.")
    })
    MACList modifyMACList(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "The ID number of the MAC list to modify.") @PathParam("macListID") Integer macListID,
            @ApiParam(name = "macList", value = "The settings of the MAC list to modify.", required = true) MACList macList
    ) throws Exception;

    // Returns no body, and beyond the class-level responses it documents only 403, not 404.
    @DELETE
    @Path("{macListID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canDeleteMACLists")
    @ApiOperation(
            value = "Delete a MAC List",
            notes = "Delete a MAC list by ID.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            ))
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to delete MAC lists.")
    })
    void deleteMACList(
            @Context HttpServletRequest httpServletRequest,
            @ApiParam(value = "The ID number of the MAC list to delete.") @PathParam("macListID") Integer macListID
    ) throws Exception;

}
