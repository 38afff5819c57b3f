/*
 * Declares the JAX-RS contract for the softwareinventories resource, which lists, creates,
 * searches, describes and deletes software inventories as JSON. Each method pairs an HTTP verb and
 * path with a @RequiresRights name and Swagger metadata. Viewing, creating and deleting each use a
 * separate right. The servlet request is injected through @Context so the implementation can read
 * request attributes. Listing and the POST search share the view right and return the same
 * SoftwareInventories type, while describe and delete address one inventory by a numeric path ID.
 */
package com.pelsavio.ds.api.base.softwareinventory.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.softwareinventory.objects.SoftwareInventories;
import com.pelsavio.ds.api.base.softwareinventory.objects.SoftwareInventory;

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
 * These class-level Swagger annotations cover every operation below: each documents the required
 * api-version header, and the 200 and 403 responses are declared once here rather than per method.
 */
@Path("softwareinventories")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Software Inventories", authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams(
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
)
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view software inventories.")
})
public interface ISoftwareInventoryAPI
{
    // A GET on the bare collection path takes no filter, so a caller who wants a subset uses the
    // search operation instead.
    @GET
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlSoftwareInventory")
    @ApiOperation(value = "List Software Inventories",
            notes = "Lists all software inventories.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    public SoftwareInventories listSoftwareInventories(@Context HttpServletRequest servletRequest) throws Exception;

    // A POST on the collection path creates an inventory. The body is declared required and holds
    // the settings of the inventory to build.
    @POST
    @RequiresRights("com.pelsavio.ds.appcontrol:canCreateAppControlSoftwareInventory")
    @ApiOperation(value = "Create a Software Inventory",
        notes = "Request the creation of a new software inventory to use in creating shared rulesets.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to create software inventories.")
        })
    public SoftwareInventory createSoftwareInventory(@Context HttpServletRequest servletRequest,
        @ApiParam(name = "softwareInventory", value = "The settings of the new software inventory.", required = true)
        SoftwareInventory softwareInventory) throws Exception;

    // Search is a POST to the search sub-path so the SearchFilter can travel in the body. The
    // filter is not marked required, so a request without one is allowed.
    @POST
    @Path("search")
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlSoftwareInventory")
    @ApiOperation(value = "Search Software Inventories",
        notes = "Search for a software inventory using optional filters.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        })
    public SoftwareInventories searchSoftwareInventories(@Context HttpServletRequest servletRequest,
        @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.")
        SearchFilter searchFilter) throws Exception;

    // The ID template accepts digits only, so a path such as softwareinventories/abc does not
    // match this operation. A matching ID is bound to a Long.
    @GET
    @Path("{softwareInventoryID : \\d+}")
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlSoftwareInventory")
    @ApiOperation(value = "Describe a Software Inventory",
        notes = "Describe a software inventory by ID.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        })
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "The software inventory does not exist.")
        })
    public SoftwareInventory describeSoftwareInventory(@Context HttpServletRequest servletRequest,
        @ApiParam(value = "The ID number of the software inventory to describe.")
        @PathParam("softwareInventoryID") Long softwareInventoryID) throws Exception;

    // Delete uses the same digits-only template and documents 204 on success because it returns
    // void. It needs its own delete right, distinct from the view and create rights.
    @DELETE
    @Path("{softwareInventoryID : \\d+}")
    @RequiresRights("com.pelsavio.ds.appcontrol:canDeleteAppControlSoftwareInventory")
    @ApiOperation(value = "Delete a Software Inventory",
        notes = "Delete a software inventory by ID.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        })
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Request is successful."),
            @ApiResponse(code = 403, message = "Not authorized to delete software inventories."),
        })
    public void deleteSoftwareInventory(@Context HttpServletRequest servletRequest,
        @ApiParam(value = "The ID number of the software inventory to delete.")
        @PathParam("softwareInventoryID") Long softwareInventoryID) throws Exception;
}
