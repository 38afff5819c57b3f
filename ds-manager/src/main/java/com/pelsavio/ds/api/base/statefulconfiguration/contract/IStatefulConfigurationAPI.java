/*
 * Declares the REST contract for stateful configurations as a JAX-RS interface with Swagger
 * annotations. The routes cover listing, searching, creating, describing, modifying and deleting,
 * all under one base path with JSON request and response bodies. Every operation takes the servlet
 * request through @Context, so an implementation can read per-request attributes from it. Create,
 * modify and delete each name a required right string through @RequiresRights. List, search and
 * describe name none. The documentation annotations add an api-version header and a response
 * header that every operation reports.
 */
package com.pelsavio.ds.api.base.statefulconfiguration.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfiguration;
import com.pelsavio.ds.api.base.statefulconfiguration.objects.StatefulConfigurations;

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

@Path("statefulconfigurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Stateful Configurations", authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams({
    // Documented once at type level, so this header appears as a required parameter on every
    // operation below rather than being repeated on each method.
    @ApiImplicitParam(
        name = "api-version",
        value = "The version of the api being called.",
        dataType = "string",
        paramType = "header",
        required = true
    )})
@ApiResponses({
    // These responses are the defaults for all operations; method-level @ApiResponses below add
    // codes such as 404 for the ID-based routes.
    @ApiResponse(
        code = 200,
        message = "Request is successful."
    ),
    @ApiResponse(
        code = 403,
        message = "Not authorized to view stateful configurations."
    )})
public interface IStatefulConfigurationAPI {
    // A plain GET on the base path with no body; it returns the whole collection, unlike the
    // search route, which narrows it with a filter.
    @GET
    @ApiOperation(
        value = "List Stateful Configurations",
        notes = "Lists all stateful configurations.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    StatefulConfigurations listStatefulConfigurations(@Context HttpServletRequest request) throws Exception;

    // Search is a POST so the filter can travel as a JSON body; the filter parameter is not marked
    // required, so a request without a body is allowed by this contract.
    @POST
    @Path("search")
    @ApiOperation(
        value = "Search Stateful Configurations",
        notes = "Search for stateful configurations using optional filters.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    StatefulConfigurations searchStatefulConfigurations(@Context HttpServletRequest request, @ApiParam(name="searchFilter", value="A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

    // POST on the base path itself creates, while POST on an ID path modifies; JAX-RS tells them
    // apart by the path template alone.
    @POST
    @RequiresRights("com.pelsavio.ds.network:canCreateNewStatefulFilters")
    @ApiOperation(
        value = "Create a Stateful Configuration",
        notes = "Create a new stateful configuration.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        @ApiResponse(
            code = 403,
            message = "Not authorized to create stateful configurations."
        )
    })
    StatefulConfiguration createStatefulConfiguration(@Context HttpServletRequest request, @ApiParam(name="statefulConfigurations", value="The settings of the new stateful configuration.", required=true) StatefulConfiguration statefulConfiguration) throws Exception;

    // The \d+ pattern means only all-digit segments match this template, so a value such as "abc"
    // never reaches this method, and the matched text is converted to the Integer parameter.
    @GET
    @Path("{statefulConfigurationID : \\d+}")
    @ApiOperation(
        value = "Describe a Stateful Configuration",
        notes = "Describe a stateful configuration by ID.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        @ApiResponse(
            code = 404,
            message = "The stateful configuration does not exist."
        )
    })
    StatefulConfiguration describeStatefulConfiguration(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the stateful configuration to describe.")@PathParam("statefulConfigurationID") Integer statefulConfigurationID) throws Exception;

    // Shares the same path template as describe and delete, so the HTTP method alone selects among
    // the three; the notes promise a partial update where unset fields are kept.
    @POST
    @Path("{statefulConfigurationID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canEditStatefulFilterProperties")
    @ApiOperation(
        value = "Modify a Stateful Configuration",
        notes = "Modify a stateful configuration by ID. Any unset elements will be left unchanged.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        @ApiResponse(
            code = 403,
            message = "Not authorized to modify stateful configurations or the requested modification is not permitted."
        ),
        @ApiResponse(
            code = 404,
            message = "The stateful configuration does not exist."
        )
    })
    StatefulConfiguration modifyStatefulConfiguration(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the stateful configuration to modify.")@PathParam("statefulConfigurationID") Integer statefulConfigurationID, @ApiParam(name="statefulConfiguration", value="The settings of the stateful configuration to modify.", required=true) StatefulConfiguration statefulConfiguration) throws Exception;

    // Only 403 is added here, and no 404 is documented; deleting an ID that does not exist is not
    // listed as an error for this route.
    @DELETE
    @Path("{statefulConfigurationID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canDeleteStatefulFilters")
    @ApiOperation(
        value = "Delete a Stateful Configuration",
        notes = "Delete a stateful configuration by ID.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        @ApiResponse(
            code = 403,
            message = "Not authorized to delete stateful configurations."
        )
    })
    void deleteStatefulConfiguration(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the stateful configuration to delete.")@PathParam("statefulConfigurationID") Integer statefulConfigurationID) throws Exception;
}
