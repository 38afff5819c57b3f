/*
 * Declares the JAX-RS contract for managing administrator accounts under the administrators path,
 * exchanging JSON in both directions. Class-level annotations apply to every method: each requires
 * authentication, carries a required api-version header in the Swagger description, and starts
 * from documented 200 and 403 responses. Each operation takes the servlet request by injection
 * and, except for the two current-administrator endpoints, names through RequiresRights the rights
 * an administrator must hold.
 */
package com.pelsavio.ds.api.base.administrator.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresAuthentication;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.administrator.objects.Administrator;
import com.pelsavio.ds.api.base.administrator.objects.AdministratorCurrent;
import com.pelsavio.ds.api.base.administrator.objects.Administrators;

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
import javax.ws.rs.core.MediaType;

/**
 * RequiresAuthentication here keeps its default value of true, so it covers all methods below; the
 * X-DSM-Version response header, by contrast, is declared on each operation separately.
 */
@Path("administrators")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@Api(tags = "Administrators", authorizations = { @Authorization("DefaultAuthentication") })
@ApiImplicitParams({ @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true) })
@ApiResponses({ @ApiResponse(code = 200, message = "Request is successful."), @ApiResponse(code = 403, message = "Not authorized to view administrators.") })
public interface IAdministratorAPI
{
	// A plain GET on the base path returns the whole list with no filter, guarded by the same
	// canViewAdministrators right as search and describe.
	@GET
	@RequiresRights({ "canViewAdministrators" })
	@ApiOperation(value = "List Administrators", notes = "Lists all administrators.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	Administrators listAdministrators(@Context HttpServletRequest httpRequest) throws Exception;

	// Search uses POST so the SearchFilter can travel as the JSON body; the literal path search
	// contains no digits, so the numeric ID routes below never capture it. The filter parameter is
	// not marked required in the Swagger description.
	@POST
	@Path("search")
	@RequiresRights({ "canViewAdministrators" })
	@ApiOperation(value = "Search Administrators", notes = "Search for administrators using optional filters.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	Administrators searchAdministrators(@Context HttpServletRequest httpRequest, @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

	// A POST to the bare base path creates, while a POST to search or to a numeric ID reaches the
	// other handlers; creating needs its own canCreateNewAdministrators right rather than the view
	// right.
	@POST
	@RequiresRights({ "canCreateNewAdministrators" })
	@ApiOperation(value = "Create an Administrator", notes = "Create a new administrator.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses({ @ApiResponse(code = 403, message = "Not authorized to create administrators.") })
	Administrator createAdministrator(@Context HttpServletRequest httpRequest, @ApiParam(name = "administrator", value = "The settings of the new administrator.", required = true) Administrator administrator) throws Exception;

	// The digits-only template means administrators/42 binds administratorID to 42, whereas
	// administrators/current falls through to the current-administrator routes. A digit string too
	// large for Integer, such as 99999999999, matches the pattern but fails conversion, which
	// JAX-RS answers with 404 for a path parameter.
	@GET
	@Path("{administratorID : \\d+}")
	@RequiresRights({ "canViewAdministrators" })
	@ApiOperation(value = "Describe an Administrator", notes = "Describe an administrator by ID.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses({ @ApiResponse(code = 404, message = "The administrator does not exist.") })
	Administrator describeAdministrator(@Context HttpServletRequest httpRequest, @ApiParam("The ID number of the administrator to describe.") @PathParam("administratorID") Integer administratorID) throws Exception;

	// Modification reuses POST on the same numeric path as describe and delete, with the HTTP
	// method choosing the handler, and needs canEditAdministratorProperties.
	@POST
	@Path("{administratorID : \\d+}")
	@RequiresRights({ "canEditAdministratorProperties" })
	@ApiOperation(value = "Modify an Administrator", notes = "Modify an administrator by ID. Any unset elements will be left unchanged.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses({ @ApiResponse(code = 403, message = "Not authorized to modify administrators or the requested modification is not permitted."), @ApiResponse(code = 404, message = "The administrator does not exist.") })
	Administrator modifyAdministrator(@Context HttpServletRequest httpRequest, @ApiParam("The ID number of the administrator to modify.") @PathParam("administratorID") Integer administratorID, @ApiParam(name = "administrator", value = "The settings of the administrator to modify.", required = true) Administrator administrator) throws Exception;

	// Returns void, so a successful JAX-RS call answers with 204 No Content instead of a body.
	@DELETE
	@Path("{administratorID : \\d+}")
	@RequiresRights({ "canDeleteAdministrators" })
	@ApiOperation(value = "Delete an Administrator", notes = "Delete an administrator by ID.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses({ @ApiResponse(code = 403, message = "Not authorized to delete administrators.") })
	void deleteAdministrator(@Context HttpServletRequest httpRequest, @ApiParam("The ID number of the administrator to delete.") @PathParam("administratorID") Integer administratorID) throws Exception;

	// No RequiresRights here, so authentication from the class level is the only gate; hidden
	// keeps the endpoint out of the generated Swagger document.
	@GET
	@Path("current")
	@ApiOperation(value = "Describe the Current Administrator", notes = "Describe the administrator that is associated with the credentials that are being used to authenticate this call. Authentication must be done via a sID cookie returned by the Create Session endpoint.", hidden = true, responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	AdministratorCurrent describeCurrentAdministrator(@Context HttpServletRequest httpRequest) throws Exception;

	// Takes and returns AdministratorCurrent instead of Administrator and, like the describe call
	// above, needs no rights beyond authentication.
	@POST
	@Path("current")
	@ApiOperation(value = "Modify the Current Administrator", notes = "Modify the administrator that is associated with the credentials that are being used to authenticate this call. Authentication must be done via a sID cookie returned by the Create Session endpoint. Writable fields are primarily related to personal & contact information. Any unset elements will be left unchanged.", hidden = true, responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses({ @ApiResponse(code = 404, message = "The administrator does not exist.") })
	AdministratorCurrent modifyCurrentAdministrator(@Context HttpServletRequest httpRequest, @ApiParam(name = "administrator", value = "The settings of the administrator to modify.", required = true) AdministratorCurrent administrator) throws Exception;
}
