/*
 * Declares the JAX-RS contract for the integrity monitoring rule IDs assigned to a policy, under
 * policies/{policyID}/integritymonitoring/assignments. On the collection path, GET reads, PUT sets
 * and POST adds, while a single rule ID is removed by DELETE on a child path. Every operation
 * returns IntegrityMonitoringAssignments, so a caller sees the resulting assignments after each
 * change without a second request. The three writes are marked with the
 * canEditSecurityProfileProperties right and the read is not.
 */
package com.pelsavio.ds.api.base.policyintegritymonitoring.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringAssignments;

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
 * This shares the policies root with other policy contracts, and JAX-RS tells them apart by the
 * longer sub-path on each method. The digit patterns keep non-numeric IDs from matching any of
 * them.
 */
@Path("policies")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Api(tags = {"Policy Integrity Monitoring Rule Assignments & Recommendations"}, authorizations = {@Authorization("DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)})
@ApiResponses({@ApiResponse(code = 200, message = "Request is successful."), @ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted.")})
public interface IPolicyIntegrityMonitoringAPI {

    // The Java name onlyAssignedDirectly binds to the same overrides query parameter used by the
    // other methods. As a Boolean wrapper it is null when the parameter is absent.
    @Path("{policyID : \\d+}/integritymonitoring/assignments")
    @GET
    @ApiOperation(
            value = "List Integrity Monitoring Rule IDs",
            notes = "Lists all integrity monitoring rule IDs assigned to a policy.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            // No 404 is documented for an unknown policy on this read, unlike on the three writes.
            @ApiResponse(code = 403, message = "Not authorized to view the policy.")
    })
    IntegrityMonitoringAssignments listIntegrityMonitoringRuleIDsOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean onlyAssignedDirectly) throws Exception;

    // PUT sets the assignment list from the body, whereas POST below adds to it. The body is a
    // plain RuleIDs parameter read as JSON because of the class-level @Consumes.
    @Path("{policyID : \\d+}/integritymonitoring/assignments")
    @PUT
    @RequiresRights({"canEditSecurityProfileProperties"})
    @ApiOperation(
            value = "Set Integrity Monitoring Rule IDs",
            notes = "Set integrity monitoring rule IDs assigned to a policy.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            // Only the missing-policy case gets its own 404 entry, and an unknown rule ID in the
            // body has no documented status.
            @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    IntegrityMonitoringAssignments setIntegrityMonitoringRuleIDsOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam(name = "integrityMonitoringRuleIDs", value = "The ID numbers of the integrity monitoring rules to set.") RuleIDs integrityMonitoringRuleIDs, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean onlyAssignedDirectly) throws Exception;

    // POST on the same collection path adds the body's IDs. The RuleIDs body is documented without
    // required=true, unlike the firewall modify body, so the Swagger model shows it as optional.
    @Path("{policyID : \\d+}/integritymonitoring/assignments")
    @POST
    @RequiresRights({"canEditSecurityProfileProperties"})
    @ApiOperation(
            value = "Add Integrity Monitoring Rule IDs",
            notes = "Assign integrity monitoring rule IDs to a policy.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    IntegrityMonitoringAssignments addIntegrityMonitoringRuleIDsToPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam(name = "integrityMonitoringRuleIDs", value = "The ID numbers of the integrity monitoring rules to add.") RuleIDs integrityMonitoringRuleIDs, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean onlyAssignedDirectly) throws Exception;

    // Removal takes one ID from the path and has no entity parameter. Removing several IDs
    // therefore means several calls, or a PUT with the reduced list.
    @Path("{policyID : \\d+}/integritymonitoring/assignments/{integrityMonitoringRuleID : \\d+}")
    @DELETE
    @RequiresRights({"canEditSecurityProfileProperties"})
    @ApiOperation(
            value = "Remove an Integrity Monitoring Rule ID",
            notes = "Unassign an integrity monitoring rule ID from a policy.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)}
    )
    @ApiResponses({
            // As with add and set, the response is the assignment list after the change, filtered
            // by the overrides flag.
            @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    IntegrityMonitoringAssignments removeIntegrityMonitoringRuleIDFromPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("The ID number of the integrity monitoring rule to delete.") @PathParam("integrityMonitoringRuleID") Integer integrityMonitoringRuleID, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean onlyAssignedDirectly) throws Exception;
}
