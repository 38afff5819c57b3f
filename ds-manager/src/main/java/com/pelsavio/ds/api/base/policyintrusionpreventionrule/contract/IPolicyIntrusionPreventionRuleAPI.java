/*
 * Declares the JSON REST contract for reading and changing how intrusion prevention rules apply
 * within a single policy. Two GET operations return either the policy's rule list or one rule.
 * POST applies a settings change to one rule, and DELETE clears that rule's policy-level
 * overrides; both return the resulting rule. Every operation receives the servlet request through
 * JAX-RS context injection, takes digit-only IDs from the path and accepts the optional overrides
 * flag. Swagger annotations document the required api-version header, the X-DSM-Version response
 * header and the error codes.
 */
package com.pelsavio.ds.api.base.policyintrusionpreventionrule.contract;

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

@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Policy Intrusion Prevention Rule Details",
        authorizations = @Authorization("DefaultAuthentication")
)
@ApiImplicitParams(
        @ApiImplicitParam(name = "api-version",
            value = "The version of the api being called.",
            dataType = "string", paramType = "header", required = true)
)

@ApiResponses({
    // These shared entries document every operation, and each method adds its own 403 and 404
    // entries with wording specific to that operation.
    @ApiResponse(code = 200, message = "Request is successful."),
    @ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted.")
})
public interface IPolicyIntrusionPreventionRuleAPI
{
    // Because of the \\d+ pattern, a non-numeric ID never matches this route:
    // policies/abc/intrusionprevention/rules does not reach the method at all. The overrides
    // parameter is a Boolean rather than a boolean, so it arrives as null when the query string
    // omits it, and implementations must handle null as well as true and false.
    @GET
    @Path("{policyID : \\d+}/intrusionprevention/rules")
    @ApiOperation(
            value = "List intrusion prevention rules",
            notes = "Lists all intrusion prevention rules assigned to a policy.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            }
    )
    @ApiResponses({
        @ApiResponse(code = 403, message = "Not authorized to view the policy."),
        @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    IntrusionPreventionRules listIntrusionPreventionRulesOnPolicy(@Context HttpServletRequest httpRequest,
        @ApiParam(value = "The ID number of the policy.")
        @PathParam(value = "policyID") Integer policyID,
        @ApiParam(value = "Show only rules assigned to the current policy.")
        @QueryParam(value = "overrides") Boolean overrides
    ) throws Exception;

    // Both path segments must be digits, but the pattern has no length bound. For example,
    // 9999999999 matches \\d+ yet exceeds Integer.MAX_VALUE (2147483647). JAX-RS then fails
    // converting the @PathParam to Integer and answers 404 before the method runs.
    @GET
    @Path("{policyID : \\d+}/intrusionprevention/rules/{intrusionPreventionRuleID : \\d+}")
    @ApiOperation(
            value = "Describe an intrusion prevention rule",
            notes = "Describe an intrusion prevention rule including policy-level overrides.",
            responseHeaders = {
                @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            }
    )
    @ApiResponses({
        @ApiResponse(code = 403, message = "Not authorized to view the policy."),
        @ApiResponse(code = 404, message = "The policy or intrusion prevention rule does not exist.")
    })
    IntrusionPreventionRule describeIntrusionPreventionRuleOnPolicy(@Context HttpServletRequest httpRequest,
        @ApiParam(value = "The ID number of the policy.")
        @PathParam(value = "policyID") Integer policyID,
        @ApiParam(value = "The ID number of the intrusion prevention rule.")
        @PathParam(value = "intrusionPreventionRuleID") Integer intrusionPreventionRuleID,
        @ApiParam(value = "Show only overrides defined for the current policy.")
        @QueryParam(value = "overrides") Boolean overrides
    ) throws Exception;

    // The intrusionPreventionRule parameter has no JAX-RS annotation, so it is the request entity,
    // deserialized from the JSON body. A resource method may declare only one such parameter. The
    // canEditSecurityProfileProperties right gates this method and DELETE, while the two GET
    // methods carry no @RequiresRights.
    @POST
    @Path("{policyID : \\d+}/intrusionprevention/rules/{intrusionPreventionRuleID : \\d+}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(
        value = "Modify an intrusion prevention rule",
        notes = "Modify an intrusion prevention rule assigned to a policy. Any unset elements will be left unchanged.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        }
    )
    @ApiResponses({
        @ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted."),
        @ApiResponse(code = 404, message = "The policy or intrusion prevention rule does not exist.")
    })
    IntrusionPreventionRule modifyIntrusionPreventionRuleOnPolicy(@Context HttpServletRequest httpRequest,
        @ApiParam(value = "The ID number of the policy.")
        @PathParam(value = "policyID") Integer policyID,
        @ApiParam(value = "The ID number of the intrusion prevention rule to modify.")
        @PathParam(value = "intrusionPreventionRuleID") Integer intrusionPreventionRuleID,
        @ApiParam(name="intrusionPreventionRule", value = "The settings of the intrusion prevention rule to modify.", required = true)
        IntrusionPreventionRule intrusionPreventionRule,
        @ApiParam(value = "Show only overrides defined for the current policy.")
        @QueryParam(value = "overrides") Boolean overrides
    ) throws Exception;

    // This path is identical to the describe and modify paths, so for a given rule URL the HTTP
    // method alone selects among the three handlers. The documented 404 for this operation names
    // only a missing policy, not a missing rule.
    @DELETE
    @Path("{policyID : \\d+}/intrusionprevention/rules/{intrusionPreventionRuleID : \\d+}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(
        value = "Reset intrusion prevention rule overrides",
        notes = "Remove all overrides for an intrusion prevention rule from a policy.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
        }
    )
    @ApiResponses({
        @ApiResponse(code = 403, message = "Not authorized to modify the policy."),
        @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    IntrusionPreventionRule resetIntrusionPreventionRuleOnPolicy(@Context HttpServletRequest httpRequest,
        @ApiParam(value = "The ID number of the policy.")
        @PathParam(value = "policyID") Integer policyID,
        @ApiParam(value = "The ID number of the intrusion prevention rule to reset.")
        @PathParam(value = "intrusionPreventionRuleID") Integer intrusionPreventionRuleID,
        @ApiParam(value = "Show only overrides defined for the current policy.")
        @QueryParam(value = "overrides") Boolean overrides
    ) throws Exception;
}
