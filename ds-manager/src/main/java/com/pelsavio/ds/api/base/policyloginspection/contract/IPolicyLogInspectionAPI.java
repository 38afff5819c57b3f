/*
 * Declares the JAX-RS and Swagger contract for reading and changing which log inspection rules are
 * assigned to a policy. Four operations share one resource path under policies: GET lists the
 * assigned rule IDs, PUT sets them, POST adds to them and DELETE removes one. Every operation
 * receives the servlet request through injection and the policy ID from the path, and returns the
 * resulting LogInspectionAssignments. The optional overrides query flag is documented as narrowing
 * the returned IDs to those assigned directly to the policy.
 */
package com.pelsavio.ds.api.base.policyloginspection.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.loginspectionrule.objects.LogInspectionAssignments;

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
 * Class-level annotations apply to every method: the policies path prefix, JSON for both request
 * and response bodies, and Swagger metadata. The api-version header is documented as required on
 * all calls, and the 200 and 403 responses listed here are documented for every operation
 * alongside each method's own responses.
 */
@Path("policies")
@Produces({"application/json"})
@Consumes({"application/json"})
@Api(tags={"Policy Log Inspection Rule Assignments & Recommendations"}, authorizations={@Authorization("DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(name="api-version", value="The version of the api being called.", dataType="string", paramType="header", required=true)})
@ApiResponses({@ApiResponse(code=200, message="Request is successful."), @ApiResponse(code=403, message="Not authorized to modify the policy or the requested modification is not permitted.")})
public interface IPolicyLogInspectionAPI {
   // The \d+ pattern lets only all-digit policy IDs match, so a path such as
   // policies/abc/loginspection/assignments is not routed here. Because overrides is a Boolean
   // with no default, it arrives as null when the query parameter is omitted. Unlike the three
   // changing operations, this read carries no RequiresRights annotation.
   @GET
   @Path("{policyID : \\d+}/loginspection/assignments")
   @ApiOperation(value="List Log Inspection Rule IDs", notes="Lists all log inspection rule IDs assigned to a policy.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
   @ApiResponses({@ApiResponse(code=403, message="Not authorized to view the policy.")})
   LogInspectionAssignments listLogInspectionRuleIDsOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

   // The unannotated RuleIDs parameter is the entity parameter, read from the JSON request body.
   // Per its documented notes, PUT sets the policy's assigned IDs, whereas the POST below adds to
   // them.
   @PUT
   @Path("{policyID : \\d+}/loginspection/assignments")
   @RequiresRights({"canEditSecurityProfileProperties"})
   @ApiOperation(value="Set Log Inspection Rule IDs", notes="Set log inspection rule IDs assigned to a policy.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
   @ApiResponses({@ApiResponse(code=404, message="The policy does not exist.")})
   LogInspectionAssignments setLogInspectionRuleIDsOnPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam(name="logInspectionRuleIDs",value="The ID numbers of the log inspection rules to set.") RuleIDs logInspectionRuleIDs, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

   @POST
   @Path("{policyID : \\d+}/loginspection/assignments")
   @RequiresRights({"canEditSecurityProfileProperties"})
   @ApiOperation(value="Add Log Inspection Rule IDs", notes="Assign log inspection rule IDs to a policy.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
   @ApiResponses({@ApiResponse(code=404, message="The policy does not exist.")})
   LogInspectionAssignments addLogInspectionRuleIDsToPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam(name="logInspectionRuleIDs",value="The ID numbers of the log inspection rules to add.") RuleIDs logInspectionRuleIDs, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

   // Both path segments must be digits-only to match, so the rule ID to remove comes from the URL
   // rather than a request body. Only that one rule ID is removed per call.
   @DELETE
   @Path("{policyID : \\d+}/loginspection/assignments/{logInspectionRuleID : \\d+}")
   @RequiresRights({"canEditSecurityProfileProperties"})
   @ApiOperation(value="Remove a Log Inspection Rule ID", notes="Unassign a log inspection rule ID from a policy.", responseHeaders={@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)})
   @ApiResponses({@ApiResponse(code=404, message="The policy does not exist.")})
   LogInspectionAssignments removeLogInspectionRuleIDFromPolicy(@Context HttpServletRequest request, @ApiParam("The ID number of the policy.") @PathParam("policyID") Integer policyID, @ApiParam("The ID number of the log inspection rule to delete.") @PathParam("logInspectionRuleID") Integer logInspectionRuleID, @ApiParam("Return only rule IDs assigned directly to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;
}
