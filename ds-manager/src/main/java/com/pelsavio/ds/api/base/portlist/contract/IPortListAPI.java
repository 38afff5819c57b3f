/*
 * Declares the REST contract for port lists under the portlists path, taking and returning JSON,
 * with Swagger annotations that document a required api-version header, the X-DSM-Version response
 * header and the status codes. Collections are read either by GET on the root (everything) or by
 * POST to search (filtered by a body). Single port lists are addressed by a numeric ID segment for
 * describe, modify and delete, while POST on the root creates one. Create, modify and delete also
 * name the right a caller must hold; the read operations carry no such tag. Each method takes the
 * servlet request through @Context, which the implementation uses to read the caller's context.
 */
package com.pelsavio.ds.api.base.portlist.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.portlist.objects.PortList;
import com.pelsavio.ds.api.base.portlist.objects.PortLists;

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

@Path("portlists")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Api(tags = "Port Lists", authorizations = @Authorization("DefaultAuthentication"))
@ApiImplicitParams(@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true))
@ApiResponses({
		@ApiResponse(code = 200, message = "Request is successful."),
		@ApiResponse(code = 403, message = "Not authorized to view port lists.")
})
public interface IPortListAPI {

	// GET on the bare collection path takes no body and so carries no filter.
	@GET
	@ApiOperation(value = "List Port Lists", notes = "Lists all port lists.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	PortLists listPortLists(@Context HttpServletRequest request) throws Exception;

	// Search uses POST so the filter can travel as a JSON body; the literal search segment cannot
	// clash with the ID routes, because those accept digits only.
	@POST
	@Path("search")
	@ApiOperation(value = "Search Port Lists", notes = "Search for port lists using optional filters.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	PortLists searchPortLists(@Context HttpServletRequest request, @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

	// POST on the collection root creates, while the same verb on an ID path modifies, so the path
	// alone selects the operation.
	@POST
	@RequiresRights("canCreateNewPortLists")
	@ApiOperation(value = "Create a Port List", notes = "Create a new port list.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses(@ApiResponse(code = 403, message = "Not authorized to create port lists."))
	PortList createPortList(@Context HttpServletRequest request, @ApiParam(name = "portList", value = "The settings of the new port list.", required = true) PortList portList) throws Exception;

	// The \\d+ pattern lets only all-digit segments match: portlists/12 reaches this method, but
	// portlists/abc matches no route in this interface.
	@GET
	@Path("{portListID : \\d+}")
	@ApiOperation(value = "Describe a Port List", notes = "Describe a port list by ID.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses(@ApiResponse(code = 404, message = "The port list does not exist."))
	PortList describePortList(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the port list to describe.") @PathParam("portListID") Integer portListID) throws Exception;

	// Shares its path with describe and delete and is told apart by the HTTP verb; it demands
	// canEditPortListProperties rather than the create right.
	@POST
	@Path("{portListID : \\d+}")
	@RequiresRights("canEditPortListProperties")
	@ApiOperation(value = "Modify a Port List", notes = "Modify a port list by ID. Any unset elements will be left unchanged.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses({
			@ApiResponse(code = 403, message = "Not authorized to modify port lists or the requested modification is not permitted."),
			@ApiResponse(code = 404, message = "The port list does not exist.")
	})
	PortList modifyPortList(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the port list to modify.") @PathParam("portListID") Integer portListID, @ApiParam(name = "portList", value = "The settings of the port list to modify.") PortList portList) throws Exception;

	// Needs its own right, canDeletePortLists, separate from the edit and create rights.
	@DELETE
	@Path("{portListID : \\d+}")
	@RequiresRights("canDeletePortLists")
	@ApiOperation(value = "Delete a Port List", notes = "Delete a port list by ID.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses(@ApiResponse(code = 403, message = "Not authorized to delete port lists."))
	void deletePortList(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the port list to delete.") @PathParam("portListID") Integer portListID) throws Exception;
}
