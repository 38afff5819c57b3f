/*
 * Declares the JAX-RS contract for the iplists resource, where each method maps an HTTP verb and
 * sub-path to one IP list operation, with JSON in and out. Swagger annotations document each
 * operation. Every method takes the servlet request through @Context so the implementation can
 * read request attributes such as the user context. The class-level annotations cover the whole
 * resource: a required api-version header, the DefaultAuthentication scheme, and the shared 200
 * and 403 responses. Create, modify and delete also carry @RequiresRights, which names the right
 * each of them needs.
 */
package com.pelsavio.ds.api.base.iplist.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.iplist.objects.IPList;
import com.pelsavio.ds.api.base.iplist.objects.IPLists;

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
 * Base path for every operation below, with search and the numeric ID appended to it; for example,
 * GET iplists/7 reaches describeIPList and DELETE iplists/7 reaches deleteIPList.
 */
@Path("iplists")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(
	tags = {"IP Lists"},
	authorizations = {
		@Authorization("DefaultAuthentication")
	}
)
@ApiImplicitParams({
	// Declared once at type level so the header is documented for every operation of this resource
	// rather than repeated on each method.
	@ApiImplicitParam(
		name = "api-version",
		value = "The version of the api being called.",
		dataType = "string",
		paramType = "header",
		required = true
	)
})
@ApiResponses({
	@ApiResponse(code = 200, message = "Request is successful."),
	@ApiResponse(code = 403, message = "Not authorized to view IP lists.")
})
public interface IIPListAPI {
	// A plain GET on the base path takes no filter; the implementation runs it as a search with a
	// null filter, so both return the same IPLists shape.
	@ApiOperation(
		value = "List IP Lists",
		notes = "Lists all IP lists.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@GET
	IPLists listIPLists(@Context HttpServletRequest request) throws Exception;
	
	// POST is used because the SearchFilter travels as the JSON request body, which a GET would
	// not carry here.
	@ApiOperation(
		value = "Search IP Lists",
		notes = "Search for IP lists using optional filters.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@Path("search")
	@POST
	IPLists searchIPLists(
		@Context HttpServletRequest request,
		@ApiParam(
			name = "searchFilter",
			value = "A collection of options used to filter the search results."
		) SearchFilter searchFilter
	) throws Exception;
	
	// POST on the bare base path creates a list, while POST on iplists/{id} modifies one, so only
	// the path tells the two apart.
	@ApiOperation(
		value = "Create an IP List",
		notes = "Create a new IP list.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses({
		@ApiResponse(code = 403, message = "Not authorized to create IP lists.")
	})
	@RequiresRights({"canCreateNewIPLists"})
	@POST
	IPList createIPList(@Context HttpServletRequest request,
		@ApiParam(
			name = "ipList",
			value = "The settings of the new IP list.",
			required = true
		) IPList ipList
	) throws Exception;
	
	// The \\d+ pattern accepts only digits in the segment, so a path such as iplists/abc matches
	// none of the ID operations instead of reaching the Integer conversion.
	@ApiOperation(
		value = "Describe an IP List",
		notes = "Describe an IP list by ID.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses({
		@ApiResponse(code = 404, message = "The IP list does not exist.")
	})
	@Path("{ipListID : \\d+}")
	@GET
	IPList describeIPList(@Context HttpServletRequest request,
		@ApiParam(
			value = "The ID number of the IP list to describe."
		) @PathParam("ipListID") Integer ipListID
	) throws Exception;
	
	// This is a partial update: body fields left null keep their stored values, because the
	// implementation copies only non-null fields onto the existing record.
	@ApiOperation(
		value = "Modify an IP List",
		notes = "Modify an IP list by ID. Any unset elements will be left unchanged.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses({
		// 403 covers both a missing right and a save that the underlying command refuses, since
		// the implementation maps that refusal to a forbidden response.
		@ApiResponse(code = 403, message = "Not authorized to modify IP lists or the requested modification is not permitted."),
		@ApiResponse(code = 404, message = "The IP list does not exist.")
	})
	@RequiresRights({"canEditIPListProperties"})
	@Path("{ipListID : \\d+}")
	@POST
	IPList modifyIPList(@Context HttpServletRequest request,
		@ApiParam(
			value = "The ID number of the IP list to modify."
		) @PathParam("ipListID") Integer ipListID,
		@ApiParam(
			name = "ipList",
			value = "The settings of the IP list to modify.",
			required = true
		) IPList ipList
	) throws Exception;
	
	// Returns no body, and the implementation also finishes without error when the list is already
	// gone.
	@ApiOperation(
		value = "Delete an IP List",
		notes = "Delete an IP list by ID.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses({
		@ApiResponse(code = 403, message = "Not authorized to delete IP lists.")
	})
	@RequiresRights({"canDeleteIPLists"})
	@Path("{ipListID : \\d+}")
	@DELETE
	void deleteIPList(@Context HttpServletRequest request,
		@ApiParam(
			value = "The ID number of the IP list to delete."
		) @PathParam("ipListID") Integer ipListID
	) throws Exception;
}
