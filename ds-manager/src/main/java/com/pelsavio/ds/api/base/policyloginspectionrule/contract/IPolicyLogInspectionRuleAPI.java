/*
 * Declares a JAX-RS resource contract for reading and changing how log inspection rules apply
 * within a single policy, under the policies path, exchanging JSON. A GET lists the rules on a
 * policy. The single-rule path then serves three HTTP methods: GET to describe one rule, POST to
 * modify it, and DELETE to clear its policy overrides. Every operation receives the servlet
 * request, numeric IDs taken from the path, and an optional overrides flag from the query string.
 * Swagger annotations document a required api-version header for every call and an X-DSM-Version
 * response header on each operation.
 */
package com.pelsavio.ds.api.base.policyloginspectionrule.contract;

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
 * Policy Api contract provides an interface allowing programmatic access to modify security profiles objects.
 * 
 * Authentication:
 * <br>This API's calls are authenticated.
 * <p>
 */
@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON) 
@Api(tags = "Policy Log Inspection Rule Details", authorizations = { @Authorization("DefaultAuthentication") })
@ApiImplicitParams(value = { @ApiImplicitParam(dataType="string", paramType="header", name = "api-version", required = true, value = "The version of the api being called.")})
@ApiResponses(value = {
    @ApiResponse(code = 200, message = "Request is successful."),
    @ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted.")
})
public interface IPolicyLogInspectionRuleAPI {

	// The path regex admits only digits, so a URL such as policies/12/loginspection/rules binds
	// policyID to 12, while policies/abc/... or a negative ID matches no method here. Because
	// overrides is a boxed Boolean with no default, it arrives as null when the query string omits
	// it, so implementations must handle null separately from false.
	@GET
	@Path("{policyID : \\d+}/loginspection/rules")
	@ApiOperation(
		notes = "Lists all log inspection rules assigned to a policy.", 
		value = "List log inspection rules",
        responseHeaders = @ResponseHeader(name = "X-DSM-Version", response=String.class, description = "Version of the DSM which responded to the API call.")
	)
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to view the policy."),
	    @ApiResponse(code = 404, message = "The policy does not exist.") })
	LogInspectionRules listLogInspectionRulesOnPolicy(@Context HttpServletRequest request, 
	        @ApiParam(value = "The ID number of the policy.") final @PathParam("policyID") Integer policyID, 
	        @ApiParam(value = "Show only rules assigned to the current policy.") final @QueryParam("overrides") Boolean overrides) throws Exception;


	// Shares its path with the POST and DELETE methods below, and JAX-RS chooses among the three
	// by HTTP method alone. Both IDs must be digit-only, and a digit string too large for Integer
	// fails conversion, which JAX-RS reports as not found for path parameters.
	@GET
	@Path("{policyID : \\d+}/loginspection/rules/{logInspectionRuleID : \\d+}")
	@ApiOperation(
		notes = "Describe an log inspection rule including policy-level overrides.", 
		value = "Describe an log inspection rule",
		responseHeaders = @ResponseHeader(name = "X-DSM-Version", response=String.class,  description = "Version of the DSM which responded to the API call.")
	)
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to view the policy."),
	    @ApiResponse(code = 404, message = "The policy or log inspection rule does not exist.") 
    })
	LogInspectionRule describeLogInspectionRuleOnPolicy(@Context HttpServletRequest request, 
	        @ApiParam(value = "The ID number of the policy.") final @PathParam("policyID") Integer policyID, 
	        @ApiParam(value = "The ID number of the log inspection rule.") final @PathParam("logInspectionRuleID") Integer logInspectionRuleID,
	        @ApiParam(value = "Show only overrides defined for the current policy.") final @QueryParam("overrides") Boolean overrides) throws Exception;
	
	
	// The logInspectionRule parameter has no JAX-RS annotation, so it is the entity parameter and
	// is read from the JSON request body. Per the notes, fields left unset in that body keep their
	// current values. The @RequiresRights mark names the right needed for this change, which the
	// list and describe calls do not carry.
	@POST
	@Path("{policyID : \\d+}/loginspection/rules/{logInspectionRuleID : \\d+}")
	@RequiresRights({"canEditSecurityProfileProperties"})
	@ApiOperation(
		notes = "Modify an log inspection rule assigned to a policy. Any unset elements will be left unchanged.", 
		value = "Modify an log inspection rule",
		responseHeaders = @ResponseHeader(name = "X-DSM-Version", response=String.class,  description = "Version of the DSM which responded to the API call.")
	)
	@ApiResponses(value = {
		@ApiResponse (code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted."),
		@ApiResponse (code = 404, message = "The policy or log inspection rule does not exist.")
	})
	LogInspectionRule modifyLogInspectionRuleOnPolicy(@Context HttpServletRequest request, 
            @ApiParam(value = "The ID number of the policy.") final @PathParam("policyID") Integer policyID, 
            @ApiParam(value = "The ID number of the log inspection rule to modify.") final @PathParam("logInspectionRuleID") Integer logInspectionRuleID,
            @ApiParam(name = "logInspectionRule", value = "The settings of the log inspection rule to modify.", required=true) final LogInspectionRule logInspectionRule,
            @ApiParam(value = "Show only overrides defined for the current policy.") final @QueryParam("overrides") Boolean overrides) throws Exception;

	
	// Takes no request body, since it only clears every policy-level override for the rule rather
	// than applying new settings. It returns the rule afterwards, accepts the same overrides flag
	// as the other calls, and requires the same right as modify.
	@DELETE
	@Path("{policyID : \\d+}/loginspection/rules/{logInspectionRuleID : \\d+}")
	@RequiresRights({"canEditSecurityProfileProperties"})
	@ApiOperation(
		notes = "Remove all overrides for an log inspection rule from a policy.", 
		value = "Reset log inspection rule overrides",
		responseHeaders = @ResponseHeader(name = "X-DSM-Version", response=String.class,  description = "Version of the DSM which responded to the API call.")
	)
    @ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to modify the policy."),
		@ApiResponse(code = 404, message = "The policy does not exist.")
    })
	LogInspectionRule resetLogInspectionRuleOnPolicy(@Context HttpServletRequest request, 
            @ApiParam(value = "The ID number of the policy.") final @PathParam("policyID") Integer policyID, 
            @ApiParam(value = "The ID number of the log inspection rule to reset.") final @PathParam("logInspectionRuleID") Integer logInspectionRuleID,
            @ApiParam(value = "Show only overrides defined for the current policy.") final @QueryParam("overrides") Boolean overrides) throws Exception;
}
