/*
 * Declares a JAX-RS resource contract for reading and changing how intrusion prevention
 * application types apply to one computer, with Swagger annotations documenting each call. Four
 * operations share one address pattern under
 * computers/{computerID}/intrusionprevention/applicationtypes: list, describe, modify and reset,
 * all taking the servlet request, a numeric computer ID and an optional overrides flag. Only the
 * modify and reset operations carry the canEditHostProperties rights annotation. The describe,
 * modify and reset operations also take an application type ID.
 */
package com.pelsavio.ds.api.base.computerintrusionpreventionapplicationtype.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationType;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationTypes;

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

/**
 * Class-level annotations set the defaults shared by every method: JSON in and out, the computers
 * path prefix, the DefaultAuthentication scheme, and a required api-version header. The 200 and
 * 403 responses listed here are generic, and each method restates 403 with its own wording.
 */
@Api( tags = { "Computer Intrusion Prevention Application Type Details" }, authorizations = { @Authorization("DefaultAuthentication") })
@ApiImplicitParams(value = { @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true) })
@ApiResponses(value = {@ApiResponse(code = 200, message = "Request is successful."),
                       @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted.")})
@Path("computers")
@Produces("application/json")
@Consumes("application/json")
public interface IComputerIntrusionPreventionApplicationTypeAPI {
	// The computerID template accepts digits only, so a request like computers/abc/... matches no
	// method here, and a digit string too large for Integer fails conversion before the method
	// runs. Because overrides is a boxed Boolean, it arrives as null when the query parameter is
	// omitted, so implementations must handle three states rather than two.
	@ApiOperation(value = "List intrusion prevention application types", notes = "Lists all intrusion prevention application types assigned to a computer.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to view the computer."),
						   @ApiResponse(code = 404, message = "The computer does not exist.")})
	@GET
	@Path("{computerID : \\d+}/intrusionprevention/applicationtypes")
	ApplicationTypes listIntrusionPreventionApplicationTypesOnComputer(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID, @ApiParam(value = "Show only application types assigned to the current computer.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// Uses the same path template as modify and reset, so JAX-RS picks among the three by HTTP
	// verb alone: GET here, POST for modify, DELETE for reset. Changing this template without
	// changing the other two would split them onto separate addresses.
	@ApiOperation(value = "Describe an intrusion prevention application type", notes = "Describe an intrusion prevention application type including computer-level overrides.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to view the computer."),
						   @ApiResponse(code = 404, message = "The computer or application type does not exist.")})
	@GET
	@Path("{computerID : \\d+}/intrusionprevention/applicationtypes/{applicationTypeID : \\d+}")
	ApplicationType describeIntrusionPreventionApplicationTypeOnComputer(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID, @ApiParam(value = "The ID number of the application type.") @PathParam("applicationTypeID") Integer applicationTypeID, @ApiParam(value = "Show only overrides defined for the current computer.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// Carries the canEditHostProperties rights requirement, which the two read operations lack.
	// The ApplicationType parameter has no JAX-RS annotation, so the JSON request body is bound to
	// it. The application type ID comes from the path, so any ID inside the body is a separate
	// value from the one that selects the target.
	@ApiOperation(value = "Modify an intrusion prevention application type", notes = "Modify an intrusion prevention application type assigned to a computer. Any unset elements will be left unchanged.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted."),
						   @ApiResponse(code = 404, message = "The computer or application type does not exist.")})
	@RequiresRights("canEditHostProperties")
	@POST
	@Path("{computerID : \\d+}/intrusionprevention/applicationtypes/{applicationTypeID : \\d+}")
	ApplicationType modifyIntrusionPreventionApplicationTypeOnComputer(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID, @ApiParam(value = "The ID number of the application type to modify.") @PathParam("applicationTypeID") Integer applicationTypeID, @ApiParam(name = "applicationType", value = "The settings of the application type to modify.", required = true) ApplicationType applicationType, @ApiParam(value = "Show only overrides defined for the current computer.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// Also requires canEditHostProperties, and is bound to DELETE on the same address as describe.
	// It still returns an ApplicationType rather than nothing, and the overrides flag shapes that
	// response the same way as in the other methods. Its documented 404 mentions only a missing
	// computer, unlike describe and modify.
	@ApiOperation(value = "Reset intrusion prevention application type overrides", notes = "Remove all overrides for an intrusion prevention application type from a computer.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to modify the computer."),
						   @ApiResponse(code = 404, message = "The computer does not exist.")})
	@RequiresRights("canEditHostProperties")
	@DELETE
	@Path("{computerID : \\d+}/intrusionprevention/applicationtypes/{applicationTypeID : \\d+}")
	ApplicationType resetIntrusionPreventionApplicationTypeOnComputer(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID, @ApiParam(value = "The ID number of the application type to reset.") @PathParam("applicationTypeID") Integer applicationTypeID, @ApiParam(value = "Show only overrides defined for the current computer.") @QueryParam("overrides") Boolean overrides) throws Exception;
}
