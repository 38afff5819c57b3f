/*
 * Declares the JAX-RS contract for the rules inside one ruleset, nested under
 * rulesets/{rulesetID}/rules. It shares the "Rulesets" base path and Swagger tag with the ruleset
 * contract. It offers listing, searching, describing, modifying and deleting rules. Every path
 * carries the ruleset ID, and the single-rule calls also carry the rule ID. Results are
 * ApplicationControlRule objects or their collection, and each call receives the
 * HttpServletRequest and may throw any Exception.
 */
package com.pelsavio.ds.api.base.ruleset.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.ruleset.objects.ApplicationControlRule;
import com.pelsavio.ds.api.base.ruleset.objects.ApplicationControlRules;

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
 * Both IDs match only \d+, so a path such as rulesets/7/rules/12 binds rulesetID 7 and ruleID 12,
 * and the literal search segment cannot be read as a rule ID. Describe, modify and delete share
 * the single-rule path and differ only by HTTP method: GET, POST with the new rule as the body,
 * and DELETE. Reading needs the view right, while both modifying and deleting need the
 * edit-properties right. The class-level responses document 404 for a missing ruleset on every
 * call, and describe and modify also document 404 for a missing rule.
 */
@Path("rulesets")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@Api(tags = { "Rulesets" }, authorizations = { @Authorization(value = "DefaultAuthentication") })
@ApiImplicitParams({ @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string",
        paramType = "header", required = true) })
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view rulesets."),
        @ApiResponse(code = 404, message = "The ruleset does not exist.")
})
public interface IRulesetRuleAPI {

    // #region list
    @GET
    @Path("{rulesetID : \\d+}/rules")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canViewAppControlRulesets" })
    @ApiOperation(
            value = "List Ruleset Rules",
            notes = "List all rules of a ruleset by ID.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    public ApplicationControlRules listRulesetRules(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the ruleset.") @PathParam("rulesetID") Long rulesetID) throws Exception;
    // #endregion

    // #region search
    @POST
    @Path("{rulesetID : \\d+}/rules/search")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canViewAppControlRulesets" })
    @ApiOperation(
            value = "Search Ruleset Rules",
            notes = "Search for ruleset rules using optional filters.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    public ApplicationControlRules searchRulesetRules(@Context HttpServletRequest request,
                                                      @ApiParam(value = "The ID number of the ruleset.") @PathParam("rulesetID") Long rulesetID,
                                                      @ApiParam(
                                                              name = "searchFilter",
                                                              value = "A collection of options used to filter the search results."
                                                      ) SearchFilter searchFilter) throws Exception;
    // #endregion

    // #region describe
    @GET
    @Path("{rulesetID : \\d+}/rules/{ruleID : \\d+}")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canViewAppControlRulesets" })
    @ApiOperation(
            value = "Describe a Ruleset Rule",
            notes = "Describe a ruleset rule by ID.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "The ruleset does not exist or the rule does not exist.")
    })
    public ApplicationControlRule describeRulesetRule(@Context HttpServletRequest request,
                                                      @ApiParam(value = "The ID number of the ruleset.") @PathParam("rulesetID") Long rulesetID,
                                                      @ApiParam(value = "The ID number of the rule to describe.") @PathParam("ruleID") Long ruleID) throws Exception;
    // #endregion

    // #region modify
    @POST
    @Path("{rulesetID : \\d+}/rules/{ruleID : \\d+}")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canEditAppControlRulesetProperties" })
    @ApiOperation(
            value = "Modify a Ruleset Rule",
            notes = "Modify a ruleset rule by ID.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify rulesets."),
            @ApiResponse(code = 404, message = "The ruleset does not exist or the rule does not exist.")
    })
    public ApplicationControlRule modifyRulesetRule(@Context HttpServletRequest request,
                                                    @ApiParam(value = "The ID number of the ruleset.") @PathParam("rulesetID") Long rulesetID,
                                                    @ApiParam(value = "The ID number of the rule to modify.") @PathParam("ruleID") Long ruleID,
                                                    @ApiParam(name = "rule", value = "The settings of the rule to modify.", required = true) ApplicationControlRule rule) throws Exception;
    // #endregion

    // #region delete
    @DELETE
    @Path("{rulesetID : \\d+}/rules/{ruleID : \\d+}")
    @RequiresRights(value = { "com.pelsavio.ds.appcontrol:canEditAppControlRulesetProperties" })
    @ApiOperation(
            value = "Delete a Ruleset Rule",
            notes = "Delete a ruleset rule by ID.",
            responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Request is successful."),
            @ApiResponse(code = 403, message = "Not authorized to modify rulesets."),
            @ApiResponse(code = 404, message = "The ruleset does not exist.")
    })
    public void deleteRulesetRule(@Context HttpServletRequest request,
                                  @ApiParam(value = "The ID number of the ruleset.") @PathParam("rulesetID") Long rulesetID,
                                  @ApiParam(value = "The ID number of the rule to delete.") @PathParam("ruleID") Long ruleID) throws Exception;
    // #endregion
}
