/*
 * Declares the JAX-RS contract for the shared-ruleset resource: listing, searching, creating,
 * describing and deleting rulesets, with JSON in and out. An implementing class supplies the
 * behaviour. The annotations here fix the HTTP method and the path under "rulesets" for each call.
 * They also name the right that @RequiresRights demands and hold the Swagger documentation,
 * including the required api-version header. Every method receives the raw HttpServletRequest
 * through @Context and may throw any Exception.
 */
package com.pelsavio.ds.api.base.ruleset.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.ruleset.objects.Ruleset;
import com.pelsavio.ds.api.base.ruleset.objects.Rulesets;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The ID templates use the regex \d+, so only all-digit segments such as rulesets/42 reach
 * describeRuleset or deleteRuleset, and rulesets/abc matches neither. GET and DELETE share that
 * template and are told apart by HTTP method. POST on the bare path creates a ruleset, while POST
 * on rulesets/search searches. Creating takes the Ruleset as the request body plus the
 * softwareinventoryid query parameter. Listing, searching and describing need the view right, and
 * creating and deleting each need their own right. The class-level responses document 200 and 403,
 * and delete documents 204 for success.
 */
@Path("rulesets")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@Api(tags = { "Rulesets" }, authorizations = { @Authorization(value = "DefaultAuthentication") })
@ApiImplicitParams({ @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string",
        paramType = "header", required = true) })
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view rulesets.")
})
public interface IRulesetAPI {

    // #region list
    @GET
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canViewAppControlRulesets" })
    @ApiOperation(
            value = "List Rulesets",
            notes = "Lists all rulesets.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    public Rulesets listRulesets(@Context HttpServletRequest request) throws Exception;
    // #endregion

    // #region search
    @POST
    @Path("search")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canViewAppControlRulesets" })
    @ApiOperation(
            value = "Search Rulesets",
            notes = "Search for rulesets using optional filters.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    public Rulesets searchRulesets(@Context HttpServletRequest request,
                                   @ApiParam(
                                           name = "searchFilter",
                                           value = "A collection of options used to filter the search results."
                                   ) SearchFilter searchFilter) throws Exception;
    // #endregion

    // #region create
    @POST
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canCreateNewAppControlRulesets" })
    @ApiOperation(
            value = "Create a Shared Ruleset",
            notes = "Create a new shared ruleset.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to create rulesets.")
    })
    public Ruleset createRuleset(@Context HttpServletRequest request,
                                 @ApiParam(name = "ruleset", value = "The settings of the new ruleset.", required = true) Ruleset ruleset,
                                 @ApiParam(value = "ID of the software inventory to base the ruleset on.", required = true) @QueryParam("softwareinventoryid") Long softwareInventoryId) throws Exception;
    // #endregion

    // #region describe
    @GET
    @Path("{rulesetID : \\d+}")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canViewAppControlRulesets" })
    @ApiOperation(
            value = "Describe a Ruleset",
            notes = "Describe a ruleset by ID.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "The ruleset does not exist.")
    })
    public Ruleset describeRuleset(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the ruleset to describe.") @PathParam("rulesetID") Long rulesetID) throws Exception;
    // #endregion

    // #region remove
    @DELETE
    @Path("{rulesetID : \\d+}")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canDeleteAppControlRuleset" })
    @ApiOperation(
            value = "Delete a Ruleset",
            notes = "Delete a ruleset by ID.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Request is successful."),
            @ApiResponse(code = 403, message = "Not authorized to delete rulesets.")
    })
    public void deleteRuleset(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the ruleset to delete.") @PathParam("rulesetID") Long rulesetID) throws Exception;
    // #endregion

}
