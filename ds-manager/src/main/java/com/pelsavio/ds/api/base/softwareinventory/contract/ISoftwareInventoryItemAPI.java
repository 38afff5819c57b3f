/*
 * Declares the read-only JAX-RS contract for the items inside one software inventory, reached
 * under softwareinventories/{softwareInventoryID}/items. All three operations take the parent
 * inventory ID from a digits-only path segment. They all require the same view right used for
 * inventories themselves, so no separate item right appears here. Listing returns the items, the
 * POST search narrows them with an optional SearchFilter body, and describe picks one item by a
 * second numeric ID. No create or delete operation is declared for items.
 */
package com.pelsavio.ds.api.base.softwareinventory.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.softwareinventory.objects.InventoryItem;
import com.pelsavio.ds.api.base.softwareinventory.objects.InventoryItems;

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
 * This uses the same root path as the inventory contract, but every method path here extends an ID
 * segment with items. That keeps them distinct from the root, search and single-ID paths declared
 * there.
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
        @ApiResponse(code = 403, message = "Not authorized to view the software inventory."),
        @ApiResponse(code = 404, message = "The software inventory does not exist.")
})
public interface ISoftwareInventoryItemAPI
{
    // Lists the items of one inventory. A 404 is documented for a parent ID that names no
    // inventory.
    @GET
    @Path("{softwareInventoryID : \\d+}/items")
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlSoftwareInventory")
    @ApiOperation(value = "List Software Inventory Items",
        notes = "Lists all items of a software inventory.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view the software inventory."),
            @ApiResponse(code = 404, message = "The software inventory does not exist.")
        })
    public InventoryItems listSoftwareInventoryItems(@Context HttpServletRequest servletRequest,
        @ApiParam(value = "The ID number of the software inventory.")
        @PathParam("softwareInventoryID") Long softwareInventoryID) throws Exception;

    // Search uses POST so the filter can be sent as the body, while the parent inventory still
    // comes from the path. The filter is optional, as it is for the inventory search.
    @POST
    @Path("{softwareInventoryID : \\d+}/items/search")
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlSoftwareInventory")
    @ApiOperation(value = "Search Software Inventory Items",
        notes = "Search for items of a software inventory using optional filters.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view the software inventory."),
            @ApiResponse(code = 404, message = "The software inventory does not exist.")
        })
    public InventoryItems searchSoftwareInventoryItems(@Context HttpServletRequest servletRequest,
        @ApiParam(value = "The ID number of the software inventory.")
        @PathParam("softwareInventoryID") Long softwareInventoryID,
        @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.")
        SearchFilter searchFilter) throws Exception;

    // Both path segments must be digits. The documented 404 covers either a missing item or a
    // missing parent inventory, so the status code alone does not tell a caller which one is
    // absent.
    @GET
    @Path("{softwareInventoryID : \\d+}/items/{inventoryItemID : \\d+}")
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlSoftwareInventory")
    @ApiOperation(value = "Describe a Software Inventory Item",
        notes = "Describe a software inventory item by ID.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view the software inventory."),
            @ApiResponse(code = 404, message = "The inventory item does not exist or the software inventory does not exist.")
        })
    public InventoryItem describeSoftwareInventoryItem(@Context HttpServletRequest servletRequest,
        @ApiParam(value = "The ID number of the software inventory.")
        @PathParam("softwareInventoryID") Long softwareInventoryID,
        @ApiParam(value = "The ID number of the inventory item to describe.")
        @PathParam("inventoryItemID") Long inventoryItemID) throws Exception;
}
