/*
 * Declares the JAX-RS REST contract for administrator roles under the "roles" path: list, search,
 * create, describe, modify and delete, each guarded by its own named right and described for
 * Swagger. The interface-level annotations apply to every method: JSON in and out, authentication
 * required, a required api-version header, and 200 and 403 responses that the method-level
 * response lists add to. Each method takes the servlet request through @Context so the
 * implementation can read attributes placed on the request before it is called.
 */
package com.pelsavio.ds.api.base.administratorrole.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresAuthentication;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole;
import com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRoles;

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
import javax.ws.rs.core.Context;

/**
 * Method paths are joined to this one: GET and POST on "roles" list and create, POST on
 * "roles/search" searches, and "roles/{roleID}" takes GET, POST and DELETE.
 */
@Path("roles")
@Produces("application/json")
@Consumes("application/json")
@RequiresAuthentication
@Api(tags = { "Administrator Roles" }, authorizations = { @Authorization(value = "DefaultAuthentication") })
@ApiImplicitParams({
	// The api-version header is declared here for the generated documentation of every operation;
	// nothing in this interface reads it.
	@ApiImplicitParam(name = "api-version",
			value = "The version of the api being called.",
			dataType = "string", paramType = "header", required = true
	)
})
@ApiResponses({
	@ApiResponse(code = 200, message = "Request is successful."),
	@ApiResponse(code = 403, message = "Not authorized to view administrator roles.")
})
public interface IAdministratorRoleAPI {

	// This method has no path of its own, so it answers a plain GET on the collection and returns
	// every role the caller may see.
	@GET
	@RequiresRights("canViewAdministratorRoles")
	@ApiOperation(
			value = "List Administrator Roles",
			notes = "Lists all administrator roles.",
			responseHeaders = {
				@ResponseHeader(
						name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
			}
	)
	AdministratorRoles listAdministratorRoles(@Context HttpServletRequest request)
			throws Exception;

	// The search uses POST so the filter can travel as a JSON body; the literal "search" segment
	// never collides with the ID routes because those match digits only.
	@POST
	@Path("search")
	@RequiresRights("canViewAdministratorRoles")
	@ApiOperation(
			value = "Search Administrator Roles",
			notes = "Search for administrator roles using optional filters.",
			responseHeaders = {
				@ResponseHeader(
						name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
			}
	)
	AdministratorRoles searchAdministratorRoles(
			@Context HttpServletRequest request,
			@ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter)
			throws Exception;

	// A POST on the bare collection path creates a role, while a POST with an ID modifies one; the
	// two need different rights.
	@POST
	@RequiresRights("canCreateNewAdministratorRoles")
	@ApiOperation(
			value = "Create an Administrator Role",
			notes = "Create a new administrator role.",
			responseHeaders = {
				@ResponseHeader(
						name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
			}
	)
	@ApiResponses({
		@ApiResponse(code = 403, message = "Not authorized to create administrator roles.")
	})
	AdministratorRole createAdministratorRole(
			@Context HttpServletRequest request,
			@ApiParam(name = "administratorrole", value = "The settings of the new administrator role.", required = true) AdministratorRole administratorRole)
			throws Exception;

	// The \d+ pattern means only all-digit segments reach this method, e.g. roles/7 binds 7, while
	// roles/abc and roles/search are not routed here.
	@GET
	@Path("{roleID : \\d+}")
	@RequiresRights("canViewAdministratorRoles")
	@ApiOperation(
			value = "Describe an Administrator Role",
			notes = "Describe an administrator role by ID.",
			responseHeaders = {
				@ResponseHeader(
						name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
			}
	)
	@ApiResponses({
		@ApiResponse(code = 404, message = "The administrator role does not exist.")
	})
	AdministratorRole describeAdministratorRole(
			@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the administrator role to describe.") @PathParam("roleID") Integer administratorRoleID)
			throws Exception;

	// The update is partial: properties left out of the body keep their stored values, and it
	// needs the edit right rather than the create right.
	@POST
	@Path("{roleID : \\d+}")
	@RequiresRights("canEditAdministratorRoleProperties")
	@ApiOperation(
			value = "Modify an Administrator Role",
			notes = "Modify an administrator role by ID. Any properties that have no value are not modified.",
			responseHeaders = {
				@ResponseHeader(
						name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
			}
	)
	@ApiResponses({
		// A 403 here covers both a caller who lacks the right and a change the server refuses for
		// this particular role.
		@ApiResponse(code = 403, message = "Not authorized to modify administrator roles or the requested modification is not permitted."),
		@ApiResponse(code = 404, message = "The administrator role does not exist.")
	})
	AdministratorRole modifyAdministratorRole(
			@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the administrator role to modify.") @PathParam("roleID") Integer administratorRoleID,
			@ApiParam(name = "administrator", value = "The settings of the administrator role to modify.", required = true) AdministratorRole administratorRole)
			throws Exception;

	// The delete returns no body.
	@DELETE
	@Path("{roleID : \\d+}")
	@RequiresRights("canDeleteAdministratorRoles")
	@ApiOperation(
			value = "Delete an Administrator Role",
			notes = "Delete an administrator role by ID.",
			responseHeaders = {
				@ResponseHeader(
						name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
			}
	)
	@ApiResponses({
		@ApiResponse(code = 403, message = "Not authorized to delete administrator roles.")
	})
	void deleteAdministratorRole(
			@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the administrator role to delete.") @PathParam("roleID") Integer administratorRoleID)
			throws Exception;
}
