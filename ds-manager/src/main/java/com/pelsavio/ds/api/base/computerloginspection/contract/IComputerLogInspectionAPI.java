/*
 * Declares the REST contract for the log inspection rules assigned to one computer: listing them,
 * replacing the whole set, adding some and removing one. Every operation sits under the same
 * "{computerID}/loginspection/assignments" path inside "computers", returns a
 * LogInspectionAssignments and takes the optional "overrides" query flag, bound to a parameter
 * named directly. The three write operations carry RequiresRights with "canEditHostProperties",
 * while the read operation carries none. Swagger annotations document the required api-version
 * header and the version response header on each operation.
 */
package com.pelsavio.ds.api.base.computerloginspection.contract;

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
 * The class-level JSON media types, api-version header and 200/403 responses apply to every method
 * below, and each method's own ApiResponses adds to them. So a maintainer who adds an endpoint
 * here inherits those by default.
 */
@Path("computers")
@Produces({"application/json"})
@Consumes({"application/json"})
@Api(tags = {"Computer Log Inspection Rule Assignments & Recommendations"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)})
@ApiResponses({@ApiResponse(code = 200, message = "Request is successful."), @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted.")})
public interface IComputerLogInspectionAPI {

    // Because of the \d+ regex in the template, a non-numeric computer ID never matches this path.
    // It is turned away by JAX-RS resource matching before reaching the Integer parameter. When
    // "overrides" is left off the query, the Boolean parameter directly arrives as null rather
    // than false, so implementations must allow for three states.
    @GET
    @Path("{computerID : \\d+}/loginspection/assignments")
    @ApiOperation(value = "List Log Inspection Rule IDs", notes = "Lists all log inspection rule IDs assigned to a computer.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({@ApiResponse(code = 403, message = "Not authorized to view the computer.")})
    LogInspectionAssignments listLogInspectionRuleIDsOnComputer(
    		@Context HttpServletRequest httpRequest,
    		@ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
    		@ApiParam(value = "Return only rule IDs assigned directly to the current computer.") @QueryParam("overrides") Boolean directly)
    throws Exception;

    // The RuleIDs parameter has no JAX-RS annotation, so it is bound from the JSON request body. A
    // resource method can have only one such entity parameter. The notes describe this operation
    // as setting the assigned IDs, which sets it apart from the POST below that adds to them. The
    // same request path is used for both.
    @PUT
    @Path("{computerID : \\d+}/loginspection/assignments")
    @RequiresRights(value = "canEditHostProperties")
    @ApiOperation(value = "Set Log Inspection Rule IDs", notes = "Set log inspection rule IDs assigned to a computer.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({@ApiResponse(code = 404, message = "The computer does not exist.")})
    LogInspectionAssignments setLogInspectionRuleIDsOnComputer(
    		@Context HttpServletRequest httpRequest,
    		@ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
    		@ApiParam(name = "logInspectionRuleIDs", value = "The ID numbers of the log inspection rules to set.") RuleIDs logInspectionRuleIDs,
    		@ApiParam(value = "Return only rule IDs assigned directly to the current computer.") @QueryParam("overrides") Boolean directly)
    throws Exception;

    // The POST maps to the same path as the GET and PUT, so only the HTTP method tells the three
    // apart. Its body is again the unannotated RuleIDs entity, named logInspectionRuleIDs in the
    // generated docs.
    @POST
    @Path("{computerID : \\d+}/loginspection/assignments")
    @RequiresRights(value = "canEditHostProperties")
    @ApiOperation(value = "Add Log Inspection Rule IDs", notes = "Assign log inspection rule IDs to a computer.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({@ApiResponse(code = 404, message = "The computer does not exist.")})
    LogInspectionAssignments addLogInspectionRuleIDsToComputer(
    		@Context HttpServletRequest httpRequest,
    		@ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
    		@ApiParam(name = "logInspectionRuleIDs", value = "The ID numbers of the log inspection rules to add.") RuleIDs logInspectionRuleIDs,
    		@ApiParam(value = "Return only rule IDs assigned directly to the current computer.") @QueryParam("overrides") Boolean directly)
    throws Exception;

    // Both path segments use the \d+ pattern, so this route only matches when the computer ID and
    // the rule ID are digits only. Unlike PUT and POST, no request body is read here.
    @DELETE
    @Path("{computerID : \\d+}/loginspection/assignments/{logInspectionRuleID : \\d+}")
    @RequiresRights(value = "canEditHostProperties")
    @ApiOperation(value = "Remove a Log Inspection Rule ID", notes = "Unassign a log inspection rule ID from a computer.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({@ApiResponse(code = 404, message = "The computer does not exist.")})
    LogInspectionAssignments removeLogInspectionRuleIDFromComputer(
    		@Context HttpServletRequest httpRequest,
    		@ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
    		@ApiParam(value = "The ID number of the log inspection rule to delete.") @PathParam("logInspectionRuleID") Integer logInspectionRuleID,
    		@ApiParam(value = "Return only rule IDs assigned directly to the current computer.") @QueryParam("overrides") Boolean directly)
    throws Exception;
}
