/*
 * Declares the JAX-RS contract for event storage servers under events/storageservers, with create,
 * describe, modify, delete and list operations that exchange JSON. Each method receives the
 * servlet request through @Context so an implementation can read per-request attributes, and the
 * single-server operations take a numeric ID from the URL path. Every operation carries the same
 * RequiresMultiTenant, RequiresT0 and RequiresMicroservice markers plus a RequiresRights value
 * naming the right it needs. The Swagger annotations document the required api-version header, the
 * X-DSM-Version response header and the status codes.
 */
package com.pelsavio.ds.api.base.storageserver.contract;

import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.annotations.RequiresMultiTenant;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.annotations.RequiresT0;
import com.pelsavio.ds.api.base.storageserver.objects.EventsStorageServer;
import com.pelsavio.ds.api.base.storageserver.objects.EventsStorageServers;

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
 * Produces and Consumes at type level apply to every method below, so request bodies are read as
 * JSON and results are written as JSON; the api-version header is declared as required for every
 * operation in the generated documentation.
 */
@Path("events/storageservers")
@Produces("application/json")
@Consumes("application/json")
@Api(
    tags = {"Tenants", "DSM_SWAGGER_DOC_TYPE:MICROSERVICE"},
    authorizations = { @Authorization("DefaultAuthentication") }
)
@ApiImplicitParams({@ApiImplicitParam (
    name = "api-version",
    value = "The version of the api being called.",
    dataType = "string",
    paramType = "header",
    required = true
)})
@ApiResponses({
    // These responses are declared once for the whole interface; the ApiResponses on individual
    // methods list further codes, such as 404 for a missing server, for just that operation.
    @ApiResponse(code = 200, message = "Request is successful."),
    @ApiResponse(code = 403, message = "Not authorized to view event storage servers.")
})
public interface IStorageServerAPI {
    // POST on the collection path creates a server; the body is bound to requestEventStorageServer
    // because it is the only parameter without a JAX-RS annotation.
    @POST
    @RequiresMultiTenant
    @RequiresT0
    @RequiresMicroservice
    @RequiresRights("canCreateAndEditTenantDatabaseServers")
    @ApiOperation(
        value="Create an EventStorageServer",
        notes="Create a new event storage server.",
        responseHeaders={ @ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class) }
    )
    @ApiResponses({
        @ApiResponse(code = 403, message = "Not authorized to create event storage servers.")
    })
    public EventsStorageServer createEventStorageServer(
        @Context HttpServletRequest request,
        @ApiParam(value = "The settings of the new event storage server.",
                  name = "eventStorageServer",
                  required = true)
        EventsStorageServer requestEventStorageServer
    ) throws java.lang.Exception;

    // The path template's regex matches only one or more digits, so a non-numeric segment never
    // reaches this method; reading one server needs the same canViewTenants right as listing.
    @GET
    @RequiresMultiTenant
    @RequiresT0
    @RequiresMicroservice
    @Path("{eventStorageServerID : \\d+}")
    @RequiresRights("canViewTenants")
    @ApiOperation(
        value = "Describe an EventStorageServer",
        notes = "Describe an event storage server by ID.",
        responseHeaders = {
            @ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
        }
    )
    @ApiResponses({
        @ApiResponse(code = 404, message = "The event storage server does not exist.")
    })
    public EventsStorageServer describeEventStorageServer(@Context HttpServletRequest request,
                                            @ApiParam("The ID number of the event storage server to describe.")
                                            @PathParam("eventStorageServerID")
                                            Integer eventStorageServerID) throws java.lang.Exception;

    // Modify also uses POST and differs from create only by the ID segment in the path; it needs
    // the same canCreateAndEditTenantDatabaseServers right as create.
    @POST
    @RequiresMultiTenant
    @RequiresT0
    @RequiresMicroservice
    @Path("{eventStorageServerID : \\d+}")
    @RequiresRights("canCreateAndEditTenantDatabaseServers")
    @ApiOperation(
        value = "Modify an EventStorageServer",
        notes = "Modify an event storage server by ID. Any unset elements will be left unchanged.",
        responseHeaders = {
            @ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
        }
    )
    @ApiResponses({
        @ApiResponse(code = 403, message = "Not authorized to modify event storage servers or the requested modification is not permitted."),
        @ApiResponse(code = 404, message = "The event storage server does not exist or is not visible.")
    })
    public EventsStorageServer modifyEventStorageServer(@Context HttpServletRequest request,
                                          @ApiParam("The ID number of the event storage server to modify.")
                                          @PathParam("eventStorageServerID")
                                          Integer eventStorageServerID,
                                          @ApiParam(value = "The settings of the event storage server to modify.",
                                                    name = "EventStorageServer",
                                                    required = true)
                                          EventsStorageServer requestEventStorageServer) throws java.lang.Exception;

    // Delete returns void, so a successful call sends no body, and it checks its own
    // canDeleteTenantDatabaseServers right rather than the create/edit right.
    @DELETE
    @RequiresMultiTenant
    @RequiresT0
    @RequiresMicroservice
    @Path("{eventStorageServerID : \\d+}")
    @RequiresRights("canDeleteTenantDatabaseServers")
    @ApiOperation(
        value = "Delete an EventStorageServer",
        notes = "Delete an event storage server by ID.",
        responseHeaders = {
            @ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
        }
    )
    @ApiResponses({
        @ApiResponse(code = 403, message = "Not authorized to delete event storage servers.")
    })
    public void deleteEventStorageServer(@Context HttpServletRequest request,
                                         @ApiParam("The ID number of the event storage server to delete.")
                                         @PathParam("eventStorageServerID")
                                         Integer eventStorageServerID) throws java.lang.Exception;

    // GET on the collection path, with no ID segment, lists servers; it shares this path with
    // create and is told apart only by the HTTP method.
    @GET
    @RequiresMultiTenant
    @RequiresT0
    @RequiresMicroservice
    @RequiresRights("canViewTenants")
    @ApiOperation(
        value = "List EventStorageServers",
        notes = "Lists all event storage servers.",
        responseHeaders = {
            @ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
        }
    )
    public EventsStorageServers listEventStorageServers(@Context HttpServletRequest request) throws java.lang.Exception;

}
