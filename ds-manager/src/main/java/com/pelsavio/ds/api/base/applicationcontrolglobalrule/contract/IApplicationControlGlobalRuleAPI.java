/*
 * Declares the JAX-RS contract for managing global application control rules under the
 * applicationcontrolglobalrules path, with JSON in both directions. Each operation states the
 * right it needs through RequiresRights, and its Swagger annotations describe it, including the
 * X-DSM-Version response header. List, search and describe need the view right, while create,
 * modify and delete each need their own right. The three single-rule operations share the path
 * {ruleID}, and the HTTP method tells them apart: GET describes, POST modifies and DELETE deletes.
 * The servlet request is injected through Context so implementations can read per-request
 * attributes.
 */
package com.pelsavio.ds.api.base.applicationcontrolglobalrule.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.applicationcontrolglobalrule.objects.ApplicationControlGlobalRule;
import com.pelsavio.ds.api.base.applicationcontrolglobalrule.objects.ApplicationControlGlobalRules;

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
 * Application Control Global Rules
 */

@Path("applicationcontrolglobalrules")
@Produces("application/json")
@Consumes("application/json")
@Api(tags = "Global Rules", authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams({@ApiImplicitParam(name = "api-version", required = true, paramType = "header", dataType = "string", value = "The version of the api being called.")})
@ApiResponses({
        // These responses and the required api-version header are declared on the interface, so
        // they are documented for every operation below, and each operation lists any further
        // responses of its own.
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view global rules")
})
public interface IApplicationControlGlobalRuleAPI {
    /**
     * List all global rules
     */
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlRules")
    @GET
    @ApiOperation(
            value = "List all global rules",
            notes = "List all global rules.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    public ApplicationControlGlobalRules listGlobalRules(@Context HttpServletRequest request) throws Exception;

    /**
     * Create and add new global rules
     */
    @RequiresRights("com.pelsavio.ds.appcontrol:canCreateNewAppControlRules")
    @POST
    @ApiOperation(
            value = "Create and add new global rules",
            notes = "Create and add global rules.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses({
            // Creation is a POST to the collection root and search is a POST to the search
            // sub-path, so the two differ only by path.
            @ApiResponse(code = 403, message = "Not authorized to add global rules.")
    })
    public ApplicationControlGlobalRules addGlobalRules(
            @Context HttpServletRequest request,
            @ApiParam(name = "globalrules", value = "The settings of the new rules.", required = true)
                    ApplicationControlGlobalRules requestRules) throws Exception;

    /**
     * Search global rules
     */
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlRules")
    @POST
    @Path("search")
    @ApiOperation(
            value = "Search global rules",
            notes = "Search for global rules using optional filters.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    public ApplicationControlGlobalRules searchGlobalRules(
            @Context HttpServletRequest request,
            @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.")
                    SearchFilter searchFilter) throws Exception;

    /**
     * Describe a global rule
     */
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlRules")
    @GET
    @Path("{ruleID : \\d+}")
    @ApiOperation(
            value = "Describe a global rule",
            notes = "Describe a global rule by ID.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses({
            // Because of the \\d+ pattern on ruleID, only all-digit IDs reach describe, modify or
            // delete, and any other value does not match these paths at all.
            @ApiResponse(code = 404, message = "The rule does not exist.")
    })
    public ApplicationControlGlobalRule describeGlobalRule(
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the rule to describe.")
            @PathParam("ruleID") Long ruleID) throws Exception;

    /**
     * Modify a global rule
     */
    @RequiresRights("com.pelsavio.ds.appcontrol:canEditAppControlRulesProperties")
    @POST
    @Path("{ruleID : \\d+}")
    @ApiOperation(
            value = "Modify a global rule",
            notes = "Modify a global rule by ID. " +
                    "Any unset elements will be left unchanged.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses({
            // Modify is a POST on the same {ruleID} path as describe, and its notes say unset
            // elements leave the stored rule unchanged. The 403 also covers a modification that is
            // not permitted, not only a missing right.
            @ApiResponse(code = 403, message = "Not authorized to modify rules or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The rule does not exist.")
    })
    public ApplicationControlGlobalRule modifyGlobalRule(
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the rule to modify.")
            @PathParam("ruleID") Long ruleID,
            @ApiParam(name = "globalrule", value = "The settings of the rule to be modified.", required = true)
                    ApplicationControlGlobalRule requestRule)
            throws Exception;

    /**
     * Delete a global rule
     */
    @RequiresRights("com.pelsavio.ds.appcontrol:canDeleteAppControlRules")
    @DELETE
    @Path("{ruleID : \\d+}")
    @ApiOperation(
            value = " Delete a global rule",
            notes = "Delete a global rule by ID.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
    @ApiResponses({
            // Delete returns nothing, so its success is documented as 204 instead of the
            // interface-level 200.
            @ApiResponse(code = 204, message = "Request is successful."),
            @ApiResponse(code = 403, message = "Not authorized to delete rules.")
    })
    public void deleteGlobalRule(
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the rule to delete.")
            @PathParam("ruleID") Long ruleID) throws Exception;
}
