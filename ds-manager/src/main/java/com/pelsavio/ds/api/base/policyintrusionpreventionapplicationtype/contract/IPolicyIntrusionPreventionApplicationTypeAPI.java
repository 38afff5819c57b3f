/*
 * Declares the JAX-RS contract for the intrusion prevention application type settings of a policy,
 * under policies/{policyID}/intrusionprevention/applicationtypes. Callers can list all types,
 * describe one, modify one with a partial ApplicationType body, or reset one type's policy-level
 * overrides, and the single-type calls return the resulting ApplicationType. Every call takes the
 * optional overrides flag, which limits output to what the policy itself defines. Only modify and
 * reset are marked RequiresRights("canEditSecurityProfileProperties"); the two reads carry no such
 * marker.
 */
package com.pelsavio.ds.api.base.policyintrusionpreventionapplicationtype.contract;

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
import javax.ws.rs.core.MediaType;

/**
 * Shares the policies root with the rule assignment interface, and their distinct sub-paths keep
 * the routes separate. Both directions use JSON, so the ApplicationType body of modify is parsed
 * as JSON.
 */
@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "Request is successful."),
		@ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted.") 
})
@Api(tags={ "Policy Intrusion Prevention Application Type Details"}, authorizations={@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
	// Documentation only: this declares api-version as a required header for generated docs and
	// does not check it.
	@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", paramType = "header", dataType = "string", required = true) 
})

public interface IPolicyIntrusionPreventionApplicationTypeAPI {
	// Returns the ApplicationTypes collection. With overrides true, only types assigned to this
	// policy appear. A missing flag arrives as null rather than false, because the parameter is a
	// boxed Boolean with no default.
	@GET
	@Path("{policyID : \\d+}/intrusionprevention/applicationtypes")
	@ApiOperation(value = "List intrusion prevention application types",
    notes = "Lists all intrusion prevention application types assigned to a policy.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to view the policy."),
		@ApiResponse(code = 404, message = "The policy does not exist.")
	})
	ApplicationTypes listIntrusionPreventionApplicationTypesOnPolicy(@Context HttpServletRequest request, 
			@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID, 
			@ApiParam(value="Show only application types assigned to the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// Both IDs must be digit-only segments, so negative or non-numeric values never route here. A
	// digit string beyond Integer range fails path parameter conversion, which JAX-RS reports as
	// 404. With overrides true, the result shows only what this policy overrides instead of the
	// full effective settings.
	@GET
	@Path("{policyID : \\d+}/intrusionprevention/applicationtypes/{applicationTypeID : \\d+}")
	@ApiOperation(value = "Describe an intrusion prevention application type",
    notes = "Describe an intrusion prevention application type including policy-level overrides.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to view the policy."),
		@ApiResponse(code = 404, message = "The policy or application type does not exist.")
	})
	ApplicationType describeIntrusionPreventionApplicationTypeOnPolicy(@Context HttpServletRequest request, 
			@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID,
			@ApiParam(value="The ID number of the application type.") @PathParam("applicationTypeID") Integer applicationTypeID, 
			@ApiParam(value="Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

	
	// Uses POST rather than PUT for a partial update: per the notes, unset elements of the body
	// keep their current values, so a body with a single field changes only that field. The body
	// is the unannotated ApplicationType parameter and is marked required. The target type is
	// named by the applicationTypeID path segment.
	@POST
	@Path("{policyID : \\d+}/intrusionprevention/applicationtypes/{applicationTypeID : \\d+}")
	@ApiOperation(value = "Modify an intrusion prevention application type",
    notes = "Modify an intrusion prevention application type assigned to a policy. Any unset elements will be left unchanged.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to modify the policy or the requested modification is not permitted."),
		@ApiResponse(code = 404, message = "The policy or application type does not exist.")
	})
	@RequiresRights("canEditSecurityProfileProperties")
	ApplicationType modifyIntrusionPreventionApplicationTypeOnPolicy(@Context HttpServletRequest request, 
			@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID,
			@ApiParam(value="The ID number of the application type to modify.") @PathParam("applicationTypeID") Integer applicationTypeID,
			@ApiParam(value="The settings of the application type to modify.",name="applicationType",required = true) ApplicationType applicationType, 
			@ApiParam(value="Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

	// Clears every policy-level override for the type rather than deleting the type, and still
	// returns an ApplicationType describing it afterwards. Its documented 404 mentions only a
	// missing policy, unlike describe and modify, which also cover a missing application type. It
	// takes no request body.
	@DELETE
	@Path("{policyID : \\d+}/intrusionprevention/applicationtypes/{applicationTypeID : \\d+}")
	@ApiOperation(value = "Reset intrusion prevention application type overrides",
    notes = "Remove all overrides for an intrusion prevention application type from a policy.", 
    responseHeaders = { 
        @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    })
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to modify the policy."),
		@ApiResponse(code = 404, message = "The policy does not exist.")
	})
	@RequiresRights("canEditSecurityProfileProperties")
	ApplicationType resetIntrusionPreventionApplicationTypeOnPolicy(@Context HttpServletRequest request, 
					@ApiParam(value="The ID number of the policy.") @PathParam("policyID") Integer policyID, 
					@ApiParam(value="The ID number of the application type to reset.")  @PathParam("applicationTypeID") Integer applicationTypeID, 
					@ApiParam(value="Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

}
