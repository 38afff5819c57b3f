/*
 * Declares the JAX-RS contract for reading and changing firewall rules as seen through one policy,
 * under policies/{policyID}/firewall/rules. The list path is the collection. Three operations
 * share a single rule path and are told apart only by HTTP method: GET describes, POST modifies
 * and DELETE resets the policy's overrides. Each method receives the servlet request through
 * @Context, takes its IDs from digit-only path segments and an optional overrides flag, and
 * returns FirewallRule or FirewallRules as JSON. The class-level 200 and 403 responses are
 * documented for every operation, and the method-level entries add codes such as 404.
 */
package com.pelsavio.ds.api.base.policyfirewallrule.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRule;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRules;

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
 * Relative root path. With the digit-only patterns below, a non-numeric ID such as
 * policies/abc/firewall/rules matches no method here, so JAX-RS answers 404 without calling the
 * implementation. JSON is both produced and consumed by every operation.
 */
@Path("policies")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Api(tags = {"Policy Firewall Rule Details"}, authorizations = {@Authorization("DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)})
@ApiResponses({@ApiResponse(code = 200, message = "Request is successful."), @ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted.")})
public interface IPolicyFirewallRuleAPI {

    // The overrides parameter is a Boolean wrapper, so an absent query parameter arrives as null
    // and the implementation has to pick its own default for null. JAX-RS converts present values
    // with Boolean.valueOf, so overrides=yes becomes false rather than raising an error.
    @Path("{policyID : \\d+}/firewall/rules")
    @GET
    @ApiOperation(
            value = "List firewall rules",
            notes = "Lists all firewall rules assigned to a policy.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            // Documents a read-specific 403 and a 404 for an unknown policy, next to the
            // class-level responses.
            @ApiResponse(code = 403, message = "Not authorized to view the policy."),
            @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    FirewallRules listFirewallRulesOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("Show only rules assigned to the current policy.") @QueryParam("overrides") Boolean onlyOverridden) throws Exception;

    // Modify and reset use this same path, and only the GET verb routes a request here. An ID too
    // large for Integer, such as 9999999999, still matches the digit pattern but fails conversion,
    // which JAX-RS reports as 404.
    @Path("{policyID : \\d+}/firewall/rules/{firewallRuleID : \\d+}")
    @GET
    @ApiOperation(
            value = "Describe a firewall rule",
            notes = "Describe a firewall rule including policy-level overrides.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            // A single 404 entry is documented for either the policy ID or the rule ID being
            // unknown.
            @ApiResponse(code = 403, message = "Not authorized to view the policy."),
            @ApiResponse(code = 404, message = "The policy or firewall rule does not exist.")
    })
    FirewallRule describeFirewallRuleOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("The ID number of the firewall rule.") @PathParam("firewallRuleID") Integer firewallRuleID, @ApiParam("Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean onlyOverridden) throws Exception;

    // POST, not PUT, carries the modification. The unannotated FirewallRule parameter is the JSON
    // request body, and @RequiresRights marks this write with the canEditSecurityProfileProperties
    // right, which the GET methods above do not carry.
    @Path("{policyID : \\d+}/firewall/rules/{firewallRuleID : \\d+}")
    @POST
    @RequiresRights({"canEditSecurityProfileProperties"})
    @ApiOperation(
            value = "Modify a firewall rule",
            notes = "Modify a firewall rule assigned to a policy. Any unset elements will be left unchanged.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            // Here 403 is documented as also covering a change the policy does not permit, not
            // only a lack of rights.
            @ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The policy or firewall rule does not exist.")
    })
    FirewallRule modifyFirewallRuleOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("The ID number of the firewall rule to modify.") @PathParam("firewallRuleID") Integer firewallRuleID, @ApiParam(name = "firewallRule", value = "The settings of the firewall rule to modify.", required = true) FirewallRule firewallRule, @ApiParam("Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean onlyOverridden) throws Exception;

    // DELETE on the rule path is documented as clearing this policy's overrides for the rule, not
    // removing the rule itself. It still returns a FirewallRule body, shaped by the same overrides
    // flag as describe.
    @Path("{policyID : \\d+}/firewall/rules/{firewallRuleID : \\d+}")
    @DELETE
    @RequiresRights({"canEditSecurityProfileProperties"})
    @ApiOperation(
            value = "Reset firewall rule overrides",
            notes = "Remove all overrides for a firewall rule from a policy.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            // Only an unknown policy is documented as 404 here, whereas describe and modify also
            // list an unknown rule.
            @ApiResponse(code = 403, message = "Not authorized to modify the policy."),
            @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    FirewallRule resetFirewallRuleOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("The ID number of the firewall rule to reset.") @PathParam("firewallRuleID") Integer firewallRuleID, @ApiParam("Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean onlyOverridden) throws Exception;
}
