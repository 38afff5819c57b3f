/*
 * Declares the REST contract for managing which firewall rules are assigned to a policy, under the
 * path "policies/{policyID}/firewall/assignments". It offers four operations: GET lists the
 * assigned rule IDs, PUT replaces them, POST adds to them and DELETE removes a single rule ID.
 * Every operation returns a FirewallAssignments object and takes an optional "overrides" query
 * flag, which is documented as limiting the result to rule IDs assigned directly to that policy.
 * Only the three write operations carry the "canEditSecurityProfileProperties" right, and Swagger
 * annotations describe the headers and status codes for generated API docs.
 */
package com.pelsavio.ds.api.base.policyfirewall.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallAssignments;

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

/**
 * These class-level annotations apply to every method below, so each one is routed under
 * "policies" and both reads and writes its bodies as JSON.
 */
@Path("policies")
@Produces("application/json")
@Consumes("application/json")
@Api(tags = "Policy Firewall Rule Assignments", authorizations = {@Authorization("DefaultAuthentication")})
@ApiImplicitParams({
    // This declares "api-version" as a required header for every operation in the generated docs,
    // so it need not be repeated on each method.
    @ApiImplicitParam(name = "api-version",
        value = "The version of the api being called.",
        dataType = "string",
        paramType = "header",
        required = true)
    })
@ApiResponses({
        // These 200 and 403 responses are documented for all operations, and each method-level
        // list adds its own codes to them.
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted."),
    })
public interface IPolicyFirewallAPI {

    // Unlike the write operations, this one has no RequiresRights annotation. The "\\d+" template
    // matches only digits, so a path like "policies/abc/firewall/assignments" is never routed
    // here. Because "overrides" is a Boolean, it may arrive as null when the query parameter is
    // left out.
    @GET
    @Path("{policyID : \\d+}/firewall/assignments")
    @ApiOperation(
            value = "List Firewall Rule IDs",
            notes = "Lists all firewall rule IDs assigned to a policy.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class))
    @ApiResponses({
        // This 403 narrows the class-level meaning to viewing the policy, since this operation
        // modifies nothing.
        @ApiResponse(code = 403, message = "Not authorized to view the policy."),
    })
    FirewallAssignments listFirewallRuleIDsOnPolicy(@Context HttpServletRequest request,
            @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
            @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides)
            throws Exception;

    // PUT replaces the policy's whole assignment set with the given IDs. The RuleIDs parameter has
    // no JAX-RS annotation, so it is bound from the JSON request body. Unlike POST, it is not
    // marked as required in the docs.
    @PUT
    @Path("{policyID : \\d+}/firewall/assignments")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(
            value = "Set Firewall Rule IDs",
            notes = "Set firewall rule IDs assigned to a policy.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class))
    @ApiResponses({
        @ApiResponse(code = 404, message = "The policy does not exist."),
    })
    FirewallAssignments setFirewallRuleIDsOnPolicy(@Context HttpServletRequest request,
            @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
            @ApiParam(
                    name = "firewallRuleIDs",
                    value = "The ID numbers of the firewall rules to set.") RuleIDs firewallRuleIDs,
            @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides)
            throws Exception;
    
    // POST adds the given IDs to the existing assignments instead of replacing them, and its
    // RuleIDs body is documented as required.
    @POST
    @Path("{policyID : \\d+}/firewall/assignments")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(
            value = "Add Firewall Rule IDs",
            notes = "Assign firewall rule IDs to a policy.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class))
    @ApiResponses({
        @ApiResponse(code = 404, message = "The policy does not exist."),
    })
    FirewallAssignments addFirewallRuleIDsToPolicy(@Context HttpServletRequest request,
            @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
            @ApiParam(
                    name = "firewallRuleIDs",
                    value = "The ID numbers of the firewall rules to add.",
                    required = true) RuleIDs firewallRuleIDs,
            @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides)
            throws Exception;

    // Both the policy ID and the rule ID come from digit-only path segments, and this operation
    // has no request body. For example, a DELETE to "policies/5/firewall/assignments/12" unassigns
    // rule 12 from policy 5.
    @DELETE
    @Path("{policyID : \\d+}/firewall/assignments/{firewallRuleID : \\d+}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(
            value = "Remove a Firewall Rule ID",
            notes = "Unassign a firewall rule ID from a policy.",
            responseHeaders = @ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class))
    @ApiResponses({
        // As with PUT and POST, a missing policy is documented as a 404 rather than a 403.
        @ApiResponse(code = 404, message = "The policy does not exist."),
    })
    FirewallAssignments removeFirewallRuleIDFromPolicy(@Context HttpServletRequest request,
            @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID,
            @ApiParam("The ID number of the firewall rule to delete.") @PathParam("firewallRuleID") Integer firewallRuleID,
            @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides)
            throws Exception;

}
