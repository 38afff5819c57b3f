/*
 * Declares the JAX-RS routes under "computers" for reading and changing how log inspection rules
 * apply to a single computer, with Swagger annotations that document them. Two GET routes read the
 * rules (the full list, or one rule by ID), a POST route applies a partial update, and a DELETE
 * route removes the computer-level overrides for one rule. Every route exchanges JSON, documents
 * the required "api-version" header, and accepts an optional "overrides" query flag. Only the POST
 * and DELETE routes carry the RequiresRights check for "canEditHostProperties"; the GET routes
 * have none.
 */
package com.pelsavio.ds.api.base.computerloginspectionrule.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRule;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionRules;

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
 * The tag and the authorization declared here apply to every operation in the interface, so each
 * method needs only its own route, summary and extra responses.
 */
@Api(tags = "Computer Log Inspection Rule Details", authorizations = {@Authorization("DefaultAuthentication")})
@ApiImplicitParams(
{
    // The header is declared as an implicit parameter because no method takes it as an argument;
    // it appears as required in the generated docs, but nothing in this interface reads it.
    @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", required = true, dataType = "string", paramType = "header") 
})
@ApiResponses(
{
    // These class-level responses cover every operation; each method below restates 403 with
    // wording that fits its own access check and adds its own 404.
    @ApiResponse(code = 200, message = "Request is successful."),
    @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted.")
})
@Path("computers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IComputerLogInspectionRuleAPI {

    // The regex "\\d+" limits the computer ID segment to digits, so
    // "computers/12/loginspection/rules" matches this route while
    // "computers/abc/loginspection/rules" does not, and the value is never converted into the
    // Integer. If "overrides" is omitted, the Boolean arrives as null.
    @GET
    @Path("{computerID : \\d+}/loginspection/rules")
    @ApiOperation(
        value = "List log inspection rules", 
        notes = "Lists all log inspection rules assigned to a computer.", 
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        }
    )
    @ApiResponses(
    {
        // A read only needs permission to view the computer, which is why this method has no
        // RequiresRights annotation.
        @ApiResponse(code = 403, message = "Not authorized to view the computer."),
        @ApiResponse(code = 404, message = "The computer does not exist.")
    })
    LogInspectionRules listLogInspectionRulesOnComputer(
        @Context HttpServletRequest request, 
        @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID, 
        @ApiParam(value = "Show only rules assigned to the current computer.", required = false) @QueryParam("overrides") Boolean overrides
    ) throws Exception;

    // Both path segments are digit-only, so a route such as "computers/5/loginspection/rules/40"
    // binds computerID 5 and logInspectionRuleID 40.
    @GET
    @Path("{computerID : \\d+}/loginspection/rules/{logInspectionRuleID : \\d+}")
    @ApiOperation(
        value = "Describe an log inspection rule", 
        notes = "Describe an log inspection rule including computer-level overrides.", 
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        }
    )
    @ApiResponses(
    {
        // A 404 here can mean that either ID is unknown; the response does not say which one.
        @ApiResponse(code = 403, message = "Not authorized to view the computer."),
        @ApiResponse(code = 404, message = "The computer or log inspection rule does not exist.")
    })
    LogInspectionRule describeLogInspectionRuleOnComputer(
        @Context HttpServletRequest request,
        @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID, 
        @ApiParam(value = "The ID number of the log inspection rule.") @PathParam("logInspectionRuleID") Integer logInspectionRuleID, 
        @ApiParam(value = "Show only overrides defined for the current computer.", required = false) @QueryParam("overrides") Boolean overrides
    ) throws Exception;

    // The LogInspectionRule argument has no JAX-RS annotation, so it is bound as the request
    // entity and read from the JSON body named in the class-level Consumes. The RequiresRights
    // annotation names "canEditHostProperties" as the right this change needs.
    @POST
    @Path("{computerID : \\d+}/loginspection/rules/{logInspectionRuleID : \\d+}")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
        value = "Modify an log inspection rule", 
        notes = "Modify an log inspection rule assigned to a computer. Any unset elements will be left unchanged.", 
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        }
    )
    @ApiResponses(
    {
        // A 403 covers two cases: the caller lacks the right, or the requested change is not
        // permitted.
        @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted."),
        @ApiResponse(code = 404, message = "The computer or log inspection rule does not exist.")
    })
    LogInspectionRule modifyLogInspectionRuleOnComputer(
        @Context HttpServletRequest request,
        @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID, 
        @ApiParam(value = "The ID number of the log inspection rule to modify.") @PathParam("logInspectionRuleID") Integer logInspectionRuleID, 
        @ApiParam(name = "logInspectionRule", value = "The settings of the log inspection rule to modify.", required = true) LogInspectionRule logInspectionRule, 
        @ApiParam(value = "Show only overrides defined for the current computer.", required = false) @QueryParam("overrides") Boolean overrides
    ) throws Exception;

    // Reset takes no body and returns the rule in the same shape as describe, after all of its
    // overrides for this computer have been removed.
    @DELETE
    @Path("{computerID : \\d+}/loginspection/rules/{logInspectionRuleID : \\d+}")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
        value = "Reset log inspection rule overrides", 
        notes = "Remove all overrides for an log inspection rule from a computer.", 
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        }
    )
    @ApiResponses(
    {
        @ApiResponse(code = 403, message = "Not authorized to modify the computer."),
        @ApiResponse(code = 404, message = "The computer does not exist.")
    })
    LogInspectionRule resetLogInspectionRuleOnComputer(
        @Context HttpServletRequest request,
        @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
        @ApiParam(value = "The ID number of the log inspection rule to reset.") @PathParam("logInspectionRuleID") Integer logInspectionRuleID,
        @ApiParam(value = "Show only overrides defined for the current computer.", required = false) @QueryParam("overrides") Boolean overrides
    )
    throws Exception;

}
