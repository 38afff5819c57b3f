/*
 * Declares the JAX-RS contract for reading and changing which intrusion prevention rule IDs are
 * assigned to a policy, under policies/{policyID}/intrusionprevention/assignments. A GET lists, a
 * PUT sets, a POST adds and a DELETE removes one rule ID. Each call returns the resulting
 * IntrusionPreventionAssignments and takes the same optional overrides query flag. Only the three
 * changing calls are marked RequiresRights("canEditSecurityProfileProperties"). The Swagger
 * annotations describe responses, headers and parameters for generated documentation.
 */
package com.pelsavio.ds.api.base.policyintrusionprevention.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionAssignments;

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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * This relative root is shared with the application type interface, and the two stay apart only
 * through their sub-paths, assignments versus applicationtypes. JSON is both produced and
 * consumed, so RuleIDs bodies are read as JSON.
 */
@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "Request is successful."),
		@ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted.") 
})
@Api(tags={ "Policy Intrusion Prevention Rule Assignments & Recommendations"}, authorizations={@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
	// Documents a required api-version header for every operation here. Swagger annotations only
	// describe the API, so nothing in this declaration reads or rejects the header.
	@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", paramType = "header", dataType = "string", required = true) 
})

public interface IPolicyIntrusionPreventionAPI {
	// The \\d+ template admits only digit strings, so a segment such as -1 or abc never matches
	// this method. The overrides flag is a boxed Boolean and is null when the query parameter is
	// absent, so implementations see three states: true, false and null. Unlike the changing
	// operations, it carries no RequiresRights marker.
	@GET
	@Path("{policyID : \\d+}/intrusionprevention/assignments")
	@ApiOperation(value = "List Intrusion Prevention Rule IDs",
    notes = "Lists all intrusion prevention rule IDs assigned to a policy.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to view the policy.")
	})
	IntrusionPreventionAssignments listIntrusionPreventionRuleIDsOnPolicy(@Context HttpServletRequest request, 
			@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID, 
			@ApiParam(value="Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// Per its notes this replaces the policy's assignments with the body's RuleIDs, while the POST
	// below adds to them. Both share one path and differ only by HTTP method. The unannotated
	// RuleIDs parameter is the request entity.
	@PUT
	@Path("{policyID : \\d+}/intrusionprevention/assignments")
	@ApiOperation(value = "Set Intrusion Prevention Rule IDs",
    notes = "Set intrusion prevention rule IDs assigned to a policy.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 404, message = "The policy does not exist.")
	})
	@RequiresRights("canEditSecurityProfileProperties")
	IntrusionPreventionAssignments setIntrusionPreventionRuleIDsOnPolicy(@Context HttpServletRequest request, 
				@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID, 
				@ApiParam(value="The ID numbers of the intrusion prevention rules to set.",name="intrusionPreventionRuleIDs") RuleIDs intrusionPreventionRuleIDs, 
				@ApiParam(value="Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// Same path, body and rights marker as the PUT. It returns the assignments after the addition,
	// filtered by overrides as in the GET.
	@POST
	@Path("{policyID : \\d+}/intrusionprevention/assignments")
	@ApiOperation(value = "Add Intrusion Prevention Rule IDs",
    notes = "Assign intrusion prevention rule IDs to a policy.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 404, message = "The policy does not exist.")
	})
	@RequiresRights("canEditSecurityProfileProperties")
	IntrusionPreventionAssignments addIntrusionPreventionRuleIDsToPolicy(@Context HttpServletRequest request, 
				@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID, 
				@ApiParam(value="The ID numbers of the intrusion prevention rules to add.",name="intrusionPreventionRuleIDs") RuleIDs intrusionPreventionRuleIDs, 
				@ApiParam(value="Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// The rule to remove comes from a second digit-only path segment, so no request body is read.
	// For example, DELETE policies/5/intrusionprevention/assignments/1001 targets rule 1001 on
	// policy 5.
	@DELETE
	@Path("{policyID : \\d+}/intrusionprevention/assignments/{intrusionPreventionRuleID : \\d+}")
	@ApiOperation(value = "Remove an Intrusion Prevention Rule ID",
    notes = "Unassign an intrusion prevention rule ID from a policy.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 404, message = "The policy does not exist.")
	})
	@RequiresRights("canEditSecurityProfileProperties")
	IntrusionPreventionAssignments removeIntrusionPreventionRuleIDFromPolicy(@Context HttpServletRequest request, 
					@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID, 
					@ApiParam(value="The ID number of the intrusion prevention rule to delete.") @PathParam("intrusionPreventionRuleID") Integer intrusionPreventionRuleID, 
					@ApiParam(value="Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;
}
