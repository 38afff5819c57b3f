/*
 * Declares the JAX-RS contract for the "gcpconnectors" resource: list, search, create, describe,
 * modify and delete, each reading and writing JSON. Swagger annotations document each operation,
 * the "api-version" header on every call and the X-DSM-Version response header. The class-level
 * 200 and 403 responses apply to all methods, and each method adds its own cases. Create, modify
 * and delete carry @RequiresRights("canManageCloud"), while the three read operations do not.
 * Every method receives the servlet request through @Context so the implementation can read
 * attributes stored on it.
 */
package com.pelsavio.ds.api.base.gcpconnector.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.gcpconnector.objects.GCPConnector;
import com.pelsavio.ds.api.base.gcpconnector.objects.GCPConnectors;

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
import javax.ws.rs.core.Response;

/**
 * Every method path is relative to this segment. The interface-level media types make all
 * operations consume and produce JSON.
 */
@Path("gcpconnectors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(
        tags = "GCP Connectors",
        authorizations = @Authorization("DefaultAuthentication")
)
@ApiImplicitParams(
        @ApiImplicitParam(
                name = "api-version", required = true, dataType = "string", paramType = "header",
                value = "The version of the api being called."
        )
)
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view GCP connectors.")})
public interface IGCPConnectorAPI {

    // GET on the collection root takes no filter; the implementation serves it as a search with a
    // null filter.
    @GET
    @ApiOperation(
            value = "List GCP Connectors",
            notes = "List all GCP connectors.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    GCPConnectors listGCPConnectors(
            @Context HttpServletRequest request)
            throws Exception;

    // Search is a POST so the filter can travel in the body. The parameter is not marked required,
    // so an absent body arrives as a null filter.
    @POST
    @Path("search")
    @ApiOperation(
            value = "Search GCP Connectors",
            notes = "Search for GCP connectors using optional filters.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    GCPConnectors searchGCPConnectors(
            @Context HttpServletRequest request,
            @ApiParam(
                    name = "searchFilter",
                    value = "A collection of options used to filter the search results."
            ) SearchFilter searchFilter)
            throws Exception;

    // Create is a POST to the collection root. Routing tells it apart from search by the extra
    // "search" segment and from modify by the missing ID segment.
    @POST
    @RequiresRights("canManageCloud")
    @ApiOperation(
            value = "Create a GCP Connector",
            notes = "Create a new GCP Connector.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    @ApiResponses(
           @ApiResponse(code = 403, message = "Not authorized to create GCP Connector."))
    GCPConnector createGCPConnector(
            @Context HttpServletRequest request,
            @ApiParam(
                    name = "gcpConnector",
                    value = "The settings of the new GCP connector.",
                    required = true
            )GCPConnector gcpConnector)
            throws Exception;

    // The \d+ template matches digits only, so a request for gcpconnectors/abc or gcpconnectors/-1
    // never reaches this method. It also cannot collide with the literal "search" path.
    @GET
    @Path("{gcpConnectorID : \\d+}")
    @ApiOperation(
            value = "Describe a GCP Connector",
            notes = "Describe a GCP connector by ID.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    @ApiResponses(
            @ApiResponse(code = 404, message = "The GCP connector does not exist."))
    GCPConnector describeGCPConnector(
            @Context HttpServletRequest request,
            @ApiParam(
                    value = "ID number of the GCP connector to describe."
            ) @PathParam("gcpConnectorID") Integer gcpConnectorID)
            throws Exception;

    // Modify is a POST to the ID path, not a PUT. The body is not marked required here, but the
    // implementation answers a null body with a bad request.
    @POST
    @Path("{gcpConnectorID : \\d+}")
    @RequiresRights("canManageCloud")
    @ApiOperation(
            value = "Modify a GCP Connector",
            notes = "Modify a GCP connector by ID.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to modify the GCP Connector or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The GCP Connector does not exist.")})
    GCPConnector modifyGCPConnector(
            @Context HttpServletRequest request,
            @ApiParam(
                    value = "ID number of the GCP Connector to modify."
            ) @PathParam("gcpConnectorID") Integer gcpConnectorID,
            @ApiParam(
                    name = "gcpConnector",
                    value = "The settings of the GCP connector to modify."
            ) GCPConnector gcpConnector)
            throws Exception;

    // Delete returns a raw Response instead of a model object; the implementation answers with 204
    // No Content.
    @DELETE
    @Path("{gcpConnectorID : \\d+}")
    @RequiresRights("canManageCloud")
    @ApiOperation(
            value = "Delete a GCP Connector",
            notes = "Delete a GCP connector by ID.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class
                    )
            }
    )
    @ApiResponses(
            @ApiResponse(code = 403, message = "Not authorized to delete the GCP connector or the requested modification is not permitted."))
    Response deleteGCPConnector(
            @Context HttpServletRequest request,
            @ApiParam(
                    value = "ID number of the GCP Connector to be deleted."
            ) @PathParam("gcpConnectorID") Integer gcpConnectorID)
            throws Exception;
}
