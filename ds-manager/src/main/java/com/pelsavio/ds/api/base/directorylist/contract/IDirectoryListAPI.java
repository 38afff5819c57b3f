/*
 * Declares the JAX-RS contract for the directorylists resource, with list, search, create,
 * describe, modify and delete operations that all exchange JSON and are documented for Swagger.
 * Every method takes the servlet request through @Context so the implementation can read
 * per-request attributes. Listing is a GET on the collection. Searching and creating are both
 * POSTs, told apart only by the search subpath. The three by-ID operations share one path template
 * that matches digit-only IDs. Create, modify and delete each name a right in @RequiresRights,
 * while list, search and describe name none.
 */
package com.pelsavio.ds.api.base.directorylist.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.directorylist.objects.DirectoryList;
import com.pelsavio.ds.api.base.directorylist.objects.DirectoryLists;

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

@Path("directorylists")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Directory Lists", authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams(value = {
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", required = true, dataType = "string", paramType = "header")
})
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view directory lists.")
})
public interface IDirectoryListAPI {

    // A plain GET on the collection with no body or query options; the implementation treats it as
    // a search with no filter.
    @GET
    @ApiOperation(value = "List Directory Lists", notes = "Lists all directory lists.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.",
                    response = String.class)})
    DirectoryLists listDirectoryLists(@Context HttpServletRequest request) throws Exception;

    // Search is a POST so the filter can travel as a JSON body; the parameter is not marked
    // required, so it may arrive as null.
    @POST
    @Path("search")
    @ApiOperation(value = "Search Directory Lists", notes = "Search for directory lists using optional filters.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.",
                    response = String.class)})
    DirectoryLists searchDirectoryLists(@Context HttpServletRequest request,
                                        @ApiParam(name="searchFilter", value = "A collection of options used to filter the search results.")
                                                SearchFilter searchFilter) throws Exception;

    // Shares POST with search but sits on the bare collection path, so a POST to directorylists
    // creates and a POST to directorylists/search searches; the body is required here.
    @POST
    @RequiresRights("com.pelsavio.ds.antimalware:canCreateNewScanDirectoryLists")
    @ApiOperation(value = "Create a Directory List", notes = "Create a new directory list.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.",
                    response = String.class)})
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to create directory lists.")
    })
    DirectoryList createDirectoryList(@Context HttpServletRequest request,
                                      @ApiParam(name="directoryList", value = "The settings of the new directory list.", required = true) DirectoryList directoryList)
            throws Exception;

    // The \d+ pattern makes the template match only digit-only IDs, for example directorylists/12
    // but not directorylists/abc, so it cannot collide with the literal search subpath.
    @GET
    @Path("{directoryListID : \\d+}")
    @ApiOperation(value = "Describe a Directory List", notes = "Describe a directory list by ID.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.",
                    response = String.class)})
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "The directory list does not exist.")
    })
    DirectoryList describeDirectoryList(@Context HttpServletRequest request,
                                        @ApiParam(value = "The ID number of the directory list to describe.")
                                        @PathParam("directoryListID") Integer directoryListID) throws Exception;

    // Modification uses POST on the ID path rather than PUT, and it is a partial update: fields
    // left unset in the body keep their stored values.
    @POST
    @Path("{directoryListID : \\d+}")
    @RequiresRights("com.pelsavio.ds.antimalware:canEditScanDirectoryListProperties")
    @ApiOperation(value = "Modify a Directory List", notes = "Modify a directory list by ID. Any unset elements will be left unchanged.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.",
                    response = String.class)})
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify directory lists or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The directory list does not exist.")
    })
    DirectoryList modifyDirectoryList(@Context HttpServletRequest request,
                                      @ApiParam(value = "The ID number of the directory list to modify.")
                                      @PathParam("directoryListID") Integer directoryListID,
                                      @ApiParam(name="directoryList", value = "The settings of the directory list to modify.", required = true) DirectoryList directoryList)
            throws Exception;

    // The void return means a successful delete sends no response body.
    @DELETE
    @Path("{directoryListID : \\d+}")
    @RequiresRights("com.pelsavio.ds.antimalware:canDeleteScanDirectoryLists")
    @ApiOperation(value = "Delete a Directory List", notes = "Delete a directory list by ID.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.",
                    response = String.class)})
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to delete directory lists.")
    })
    void deleteDirectoryList(@Context HttpServletRequest request,
                             @ApiParam(value = "The ID number of the directory list to delete.")
                             @PathParam("directoryListID") Integer directoryListID) throws Exception;
}
