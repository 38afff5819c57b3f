/*
 * Declares the JAX-RS endpoints for the interface types of a policy: list, search, create,
 * describe, modify and delete. Every path starts at policies/{policyID}/interfacetypes, and both
 * IDs must be digits. All endpoints take and return JSON and receive the servlet request through
 * @Context. Create, modify and delete require canEditSecurityProfileProperties, while list, search
 * and describe carry no RequiresRights annotation. The Swagger annotations document the required
 * api-version header, the X-DSM-Version response header and the status codes.
 */
package com.pelsavio.ds.api.base.interfacetype.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType;
import com.pelsavio.ds.api.base.interfacetype.objects.InterfaceTypes;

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
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The type-level path, media types, implicit header and 200/403 responses apply to every method,
 * and each method adds its own 404 and other responses.
 */
@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags={"Interface Types"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
		// api-version is declared only for the Swagger documentation; no method has a parameter
		// bound to it.
		@ApiImplicitParam(
				name = "api-version",
				value = "The version of the api being called.",
				dataType = "string",
				paramType = "header",
				required = true
		)
})
@ApiResponses({
	@ApiResponse(code=HttpServletResponse.SC_OK, message="Request is successful."),
	@ApiResponse(code=HttpServletResponse.SC_FORBIDDEN, message="Not authorized to view interface types.")
})
public interface IInterfaceTypeAPI
{
	// Because of the \d+ pattern, a policy segment that is not numeric does not match this route
	// at all.
	@GET
	@Path("{policyID : \\d+}/interfacetypes")
	@ApiOperation(value="List Interface Types", notes="Lists all interface types.", responseHeaders = {
		@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
	})
	@ApiResponses({
		@ApiResponse(code=HttpServletResponse.SC_NOT_FOUND, message="The policy does not exist.")
	})
	public InterfaceTypes listInterfaceTypes(
		@Context HttpServletRequest request,
		@ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID
	) throws Exception;

	// Search uses POST so the SearchFilter can travel in the body. The literal search segment
	// cannot collide with the modify route, because that route's interfaceTypeID must be digits.
	@POST
	@Path("{policyID : \\d+}/interfacetypes/search")
	@ApiOperation(value="Search Interface Types", notes="Search for interface types using optional filters.", responseHeaders = {
		@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
	})
	@ApiResponses({
		@ApiResponse(code=HttpServletResponse.SC_NOT_FOUND, message="The policy does not exist.")
	})
	public InterfaceTypes searchInterfaceTypes(
		@Context HttpServletRequest request,
		@ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
		@ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter
	) throws Exception;

	// Uses the same path as the list endpoint, and the HTTP method tells the two apart: GET lists
	// and POST creates.
	@POST
	@Path("{policyID : \\d+}/interfacetypes")
    @RequiresRights("canEditSecurityProfileProperties")
	@ApiOperation(value="Create an Interface Type", notes="Create a new interface type.", responseHeaders = {
		@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
	})
	@ApiResponses({
		@ApiResponse(code=HttpServletResponse.SC_FORBIDDEN, message="Not authorized to create interface types."),
		@ApiResponse(code=HttpServletResponse.SC_NOT_FOUND, message="The policy does not exist.")
	})
	public InterfaceType createInterfaceType(
		@Context HttpServletRequest request,
		@ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
		@ApiParam(name = "interfaceTypes", value = "The settings of the new interface type.") InterfaceType interfaceType
	) throws Exception;

	// Reports 404 when either the policy or the interface type is absent.
	@GET
	@Path("{policyID : \\d+}/interfacetypes/{interfaceTypeID : \\d+}")
	@ApiOperation(value="Describe an Interface Type", notes="Describe an interface type by ID.", responseHeaders = {
		@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
	})
	@ApiResponses({
		@ApiResponse(code=HttpServletResponse.SC_NOT_FOUND, message="The interface type or policy does not exist.")
	})
	public InterfaceType describeInterfaceType(
		@Context HttpServletRequest request,
		@ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
		@ApiParam(value = "The ID number of the interface type to describe.") @PathParam("interfaceTypeID") Integer interfaceTypeID
	) throws Exception;

	// Modification is a POST to the item path and is documented as a partial update in which unset
	// elements stay unchanged. The body is the only parameter marked required in Swagger.
	@POST
	@Path("{policyID : \\d+}/interfacetypes/{interfaceTypeID : \\d+}")
    @RequiresRights("canEditSecurityProfileProperties")
	@ApiOperation(value="Modify an Interface Type", notes="Modify an interface type by ID. Any unset elements will be left unchanged.", responseHeaders = {
		@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
	})
	@ApiResponses({
		@ApiResponse(code=HttpServletResponse.SC_FORBIDDEN, message="Not authorized to modify interface types or the requested modification is not permitted."),
		@ApiResponse(code=HttpServletResponse.SC_NOT_FOUND, message="The interface type or policy does not exist.")
	})
	public InterfaceType modifyInterfaceType(
		@Context HttpServletRequest request,
		@ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
		@ApiParam(value = "The ID number of the interface type to modify.") @PathParam("interfaceTypeID") Integer interfaceTypeID,
		@ApiParam(name = "interfaceType", value = "The settings of the interface type to modify.", required = true) InterfaceType interfaceType
	) throws Exception;

	// Returns no body; the outcome is given by the status code alone.
	@DELETE
	@Path("{policyID : \\d+}/interfacetypes/{interfaceTypeID : \\d+}")
    @RequiresRights("canEditSecurityProfileProperties")
	@ApiOperation(value="Delete an Interface Type", notes="Delete an interface type by ID.", responseHeaders = {
		@ResponseHeader(name="X-DSM-Version", description="Version of the DSM which responded to the API call.", response=String.class)
	})
	@ApiResponses({
		@ApiResponse(code=HttpServletResponse.SC_FORBIDDEN, message="Not authorized to delete interface types."),
		@ApiResponse(code=HttpServletResponse.SC_NOT_FOUND, message="The interface type or policy does not exist.")
	})
	public void deleteInterfaceType(
		@Context HttpServletRequest request,
		@ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
		@ApiParam(value = "The ID number of the interface type to delete.") @PathParam("interfaceTypeID") Integer interfaceTypeID
	) throws Exception;
}
