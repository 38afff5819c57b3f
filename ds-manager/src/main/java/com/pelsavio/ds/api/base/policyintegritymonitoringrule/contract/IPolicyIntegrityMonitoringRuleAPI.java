/*
 * Declares the JAX-RS contract for reading and changing integrity monitoring rules as they apply
 * to one policy, with Swagger annotations describing each endpoint for generated documentation.
 * Every operation sits under the "policies" root and is keyed by a numeric policy ID, plus a rule
 * ID for single-rule calls. All four methods take the servlet request through @Context and an
 * optional "overrides" flag. The implementing class supplies the behaviour, and the JAX-RS runtime
 * routes requests to these methods.
 */
package com.pelsavio.ds.api.base.policyintegritymonitoringrule.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRule;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRules;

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
 * The class-level path, JSON media types and the implicit "api-version" header apply to every
 * method below, so a new endpoint added here inherits them without repeating them.
 */
@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Policy Integrity Monitoring Rule Details", authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams({
		// The header is declared for documentation only and is not bound to any parameter, so any
		// check that it is present or holds a valid value has to happen outside this signature.
		@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", required = true, dataType = "string", paramType = "header") })
@ApiResponses(value = {
		@ApiResponse(code = 200, message = "Request is successful."),
		@ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted.") })
public interface IPolicyIntegrityMonitoringRuleAPI {

	// The \\d+ pattern means only digit strings match this route, so
	// policies/abc/integritymonitoring/rules never reaches this method. A digit string too large
	// for Integer, such as 99999999999, still matches the pattern but cannot be converted into
	// policyID. Because overrides is a boxed Boolean, it arrives as null when the query parameter
	// is omitted, so implementations must handle null as well as true and false.
	@GET
	@Path("{policyID : \\d+}/integritymonitoring/rules")
	@ApiOperation(value = "List integrity monitoring rules", notes = "Lists all integrity monitoring rules assigned to a policy.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", response = String.class, description = "Version of the DSM which responded to the API call."))
	@ApiResponses(value = {
			@ApiResponse(code = 403, message = "Not authorized to view the policy."),
			@ApiResponse(code = 404, message = "The policy does not exist.") })
	IntegrityMonitoringRules listIntegrityMonitoringRulesOnPolicy(@Context HttpServletRequest request,
			@ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
			@ApiParam(value = "Show only rules assigned to the current policy.") @QueryParam("overrides") Boolean overrides)
			throws Exception;

	// A request to policies/12/integritymonitoring/rules/7?overrides=true binds policyID=12,
	// integrityMonitoringRuleID=7 and overrides=true. This path is identical to the POST and
	// DELETE paths below, so the HTTP method alone selects which of the three operations runs.
	@GET
	@Path("{policyID : \\d+}/integritymonitoring/rules/{integrityMonitoringRuleID : \\d+}")
	@ApiOperation(value = "Describe an integrity monitoring rule", notes = "Describe an integrity monitoring rule including policy-level overrides.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", response = String.class, description = "Version of the DSM which responded to the API call."))
	@ApiResponses(value = {
			@ApiResponse(code = 403, message = "Not authorized to view the policy."),
			@ApiResponse(code = 404, message = "The policy or integrity monitoring rule does not exist.") })
	IntegrityMonitoringRule describeIntegrityMonitoringRuleOnPolicy(@Context HttpServletRequest request,
			@ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
			@ApiParam("The ID number of the integrity monitoring rule.") @PathParam("integrityMonitoringRuleID") Integer integrityMonitoringRuleID,
			@ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides)
			throws Exception;

	// The integrityMonitoringRule parameter has no JAX-RS annotation, which makes it the request
	// entity, and the runtime deserializes it from the JSON body because of the class-level
	// @Consumes. The @RequiresRights marker names the right this call is tagged with, and the same
	// marker appears on the DELETE operation.
	@POST
	@Path("{policyID : \\d+}/integritymonitoring/rules/{integrityMonitoringRuleID : \\d+}")
	@RequiresRights("canEditSecurityProfileProperties")
	@ApiOperation(value = "Modify an integrity monitoring rule", notes = "Modify an integrity monitoring rule assigned to a policy. Any unset elements will be left unchanged.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", response = String.class, description = "Version of the DSM which responded to the API call."))
	@ApiResponses(value = {
			@ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted."),
			@ApiResponse(code = 404, message = "The policy or integrity monitoring rule does not exist.") })
	IntegrityMonitoringRule modifyIntegrityMonitoringRuleOnPolicy(@Context HttpServletRequest request,
			@ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
			@ApiParam("The ID number of the integrity monitoring rule to modify.") @PathParam("integrityMonitoringRuleID") Integer integrityMonitoringRuleID,
			@ApiParam(name = "integrityMonitoringRule", value = "The settings of the integrity monitoring rule to modify.", required = true) IntegrityMonitoringRule integrityMonitoringRule,
			@ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides)
			throws Exception;

	// The operation returns the rule after the reset rather than returning nothing. The overrides
	// flag therefore still controls what that returned view contains, just as it does for the
	// describe and modify calls.
	@DELETE
	@Path("{policyID : \\d+}/integritymonitoring/rules/{integrityMonitoringRuleID : \\d+}")
	@RequiresRights("canEditSecurityProfileProperties")
	@ApiOperation(value = "Reset integrity monitoring rule overrides", notes = "Remove all overrides for an integrity monitoring rule from a policy.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", response = String.class, description = "Version of the DSM which responded to the API call."))
	@ApiResponses(value = {
			@ApiResponse(code = 403, message = "Not authorized to modify the policy."),
			@ApiResponse(code = 404, message = "The policy does not exist.") })
	IntegrityMonitoringRule resetIntegrityMonitoringRuleOnPolicy(@Context HttpServletRequest request,
			@ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
			@ApiParam("The ID number of the integrity monitoring rule to reset.") @PathParam("integrityMonitoringRuleID") Integer integrityMonitoringRuleID,
			@ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides)
			throws Exception;

}
