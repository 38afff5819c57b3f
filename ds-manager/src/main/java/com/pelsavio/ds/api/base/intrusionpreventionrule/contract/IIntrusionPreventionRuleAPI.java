/*
 * Declares the JAX-RS contract for a REST resource over intrusion prevention rules, mounted at
 * "intrusionpreventionrules" and exchanging JSON. Clients list every rule with a GET on the
 * collection, filter with a POST to "search", and create with a POST to the collection. They read,
 * modify or delete a single rule through a numeric ID segment. Each operation receives the servlet
 * request through context injection, and the create, modify and delete methods carry a
 * RequiresRights marker naming a network right. The Swagger annotations only describe the API for
 * generated documentation; they declare a required api-version header and an X-DSM-Version
 * response header on every operation.
 */
package com.pelsavio.ds.api.base.intrusionpreventionrule.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRule;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRules;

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
import javax.servlet.http.HttpServletResponse;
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
 * Class-level Produces and Consumes apply to all methods, so SearchFilter and
 * IntrusionPreventionRule bodies are read from JSON and returned objects are written as JSON. The
 * responses listed below are documented for every operation, in addition to each method's own
 * list.
 */
@Path("intrusionpreventionrules")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Intrusion Prevention Rules", authorizations = {@Authorization(value = "DefaultAuthentication") })
@ApiImplicitParams({
        // This is a documentation-level declaration only; nothing in these annotations rejects a
        // request that omits the header.
        @ApiImplicitParam(
                name = "api-version",
                value = "The version of the api being called.",
                dataType = "string",
                paramType = "header",
                required = true
        )
})
@ApiResponses(value =
        {
                @ApiResponse(code = HttpServletResponse.SC_OK, message = "Request is successful."),
                @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to view intrusion prevention rules.")
        }
)
public interface IIntrusionPreventionRuleAPI {
    // Takes no filter, so the whole collection comes back in one IntrusionPreventionRules wrapper.
    @GET
    @ApiOperation(value = "List Intrusion Prevention Rules", notes = "Lists all intrusion prevention rules.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    public IntrusionPreventionRules listIntrusionPreventionRules(@Context HttpServletRequest request) throws Exception;

    // Shares the POST verb with create and modify; "search" contains no digits, so it never
    // matches the numeric ID template, and a POST to intrusionpreventionrules/search reaches this
    // method rather than modify.
    @POST
    @Path("search")
    @ApiOperation(value = "Search Intrusion Prevention Rules", notes = "Search for intrusion prevention rules using optional filters.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    public IntrusionPreventionRules searchIntrusionPreventionRules(@Context HttpServletRequest request,
                                                                   @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

    // Bound to the bare collection path, so only a POST with no extra segment creates; the
    // required body is the only source of the new rule's settings.
    @POST
    @RequiresRights("com.pelsavio.ds.network:canCreateNewPayloadFilters")
    @ApiOperation(value = "Create an Intrusion Prevention Rule", notes = "Create a new intrusion prevention rule.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses(
            value = {
                    @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to create intrusion prevention rules.")
            }
    )
    public IntrusionPreventionRule createIntrusionPreventionRule(@Context HttpServletRequest request,
                                                                 @ApiParam(name = "intrusionPreventionRule", value = "The settings of the new intrusion prevention rule.", required = true) IntrusionPreventionRule intrusionPreventionRule) throws Exception;

    // The \\d+ pattern admits only digit strings, so intrusionpreventionrules/abc does not match
    // these ID methods. A digit string too large for Integer, such as 99999999999, matches the
    // pattern but fails conversion of the path parameter, which JAX-RS reports as 404.
    @GET
    @Path("{intrusionPreventionRuleID : \\d+}")
    @ApiOperation(value = "Describe an Intrusion Prevention Rule", notes = "Describe an intrusion prevention rule by ID.",
             responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses(
            value = {
                    @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "The intrusion prevention rule does not exist.")
            }
    )
    public IntrusionPreventionRule describeIntrusionPreventionRule(@Context HttpServletRequest request,
                                                                   @ApiParam(value = "The ID number of the intrusion prevention rule to describe.")
                                                           @PathParam("intrusionPreventionRuleID") Integer intrusionPreventionRuleID) throws Exception;

    // Uses the same path template as describe and delete, so the HTTP verb alone chooses among
    // them; a POST here needs both the numeric ID in the path and a JSON body.
    @POST
    @Path("{intrusionPreventionRuleID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canEditPayloadFilterProperties")
    @ApiOperation(value = "Modify an Intrusion Prevention Rule", notes = "Modify an intrusion prevention rule by ID. Any unset elements will be left unchanged.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))

    @ApiResponses(
            value =
                    {
                            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to modify prevention rule or the requested modification is not permitted."),
                            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "The intrusion prevention rule does not exist.")

                    }
    )
    public IntrusionPreventionRule modifyIntrusionPreventionRule(@Context HttpServletRequest request,
                                                                 @ApiParam(value = "The ID number of the intrusion prevention rule to modify.")
                                                                         @PathParam("intrusionPreventionRuleID") Integer intrusionPreventionRuleID,
                                                                 @ApiParam(name = "intrusionPreventionRule", value = "The settings of the intrusion prevention rules to modify.", required = true) IntrusionPreventionRule intrusionPreventionRule) throws Exception;

    // The void return gives a response with no entity, which JAX-RS sends as 204 No Content; like
    // the other ID methods, a non-numeric ID segment never reaches it.
    @DELETE
    @Path("{intrusionPreventionRuleID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canDeletePayloadFilters")
    @ApiOperation(value = "Delete an Intrusion Prevention Rule", notes = "Delete an intrusion prevention rule by ID.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses(
            value =
                    {
                            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to delete intrusion prevention rules.")
                    }
    )
    public void deleteIntrusionPreventionRule(@Context HttpServletRequest request,
                                              @ApiParam(value = "The ID number of the intrusion prevention rule to delete.")
                                                  @PathParam("intrusionPreventionRuleID") Integer intrusionPreventionRuleID) throws Exception;
}
