/*
 * Declares the JSON REST resource at "computers". It lists, searches, creates, describes, modifies
 * and deletes computers, and it reads, changes and resets one named setting of a computer. A
 * JAX-RS implementation picks a method by HTTP verb and path, injects the servlet request through
 * @Context, and converts the query, path and body values into the parameter types. Most methods
 * take the same expand and overrides query parameters, which shape the returned object. The
 * Swagger annotations only describe the API for generated documentation and do not change routing
 * or conversion.
 */
package com.pelsavio.ds.api.base.computer.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.computer.objects.Computer;
import com.pelsavio.ds.api.base.computer.objects.ComputerExpand;
import com.pelsavio.ds.api.base.computer.objects.Computers;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.ResponseHeader;

import java.util.Set;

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
 * Every method produces and consumes JSON and shares the class-level documented responses. The
 * api-version header is declared as required on every operation for the documentation, but no
 * method in this interface takes it as a parameter.
 */
@Path("computers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = { "Computers" }, authorizations = @Authorization("DefaultAuthentication"))
@ApiImplicitParams(@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", paramType = "header", dataType = "string", required = true))
@ApiResponses(value = { @io.swagger.annotations.ApiResponse(code = 200, message = "Request is successful."), @io.swagger.annotations.ApiResponse(code = 403, message = "Not authorized to view computers.") })
public interface IComputerAPI {
	// GET on the bare "computers" path. Each repeated expand query value becomes one element of
	// the set, and JAX-RS supplies an empty set when none is given. An absent overrides parameter
	// arrives as null, so implementations receive null as well as true and false.
	@ApiOperation(value = "List Computers", notes = "Lists all computers.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@GET
	Computers listComputers(@Context HttpServletRequest request,
			@QueryParam("expand") @ApiParam("Determines the computer information to include in the response. Use \"none\" to retrieve only basic computer information such as policyID and hostName. Use one or several expand options to retrieve a tailored response in addition to the basic information. Use \"all\" to retrieve all of the computer information. The default is \"all\", but we recommend using \"none\" or a limited set of options on all requests to improve performance.") Set<ComputerExpand.Expand> expand,
			@QueryParam("overrides") @ApiParam("Show only overrides defined for the current computer.") Boolean overrides) throws Exception;

	// Uses POST on the literal "search" sub-path so the filter can travel in the JSON body. The
	// computerID templates match only digits, so "search" never collides with modifyComputer,
	// which is also a POST.
	@ApiOperation(value = "Search Computers", notes = "Search for computers using optional filters.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@POST
	@Path("search")
	Computers searchComputers(@Context HttpServletRequest request, @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter, @QueryParam("expand") @ApiParam("Determines the computer information to include in the response. Use \"none\" to retrieve only basic computer information such as policyID and hostName. Use one or several expand options to retrieve a tailored response in addition to the basic information. Use \"all\" to retrieve all of the computer information. The default is \"all\", but we recommend using \"none\" or a limited set of options on all requests to improve performance.") Set<ComputerExpand.Expand> expand, @QueryParam("overrides") @ApiParam("Show only overrides defined for the current computer.") Boolean overrides) throws Exception;

	// POST on the bare path, told apart from search and modify by path alone. The body is
	// deserialized into a Computer, and the annotation names the canCreateNewHosts right. The
	// returned Computer is shaped by expand and overrides in the same way as the read operations.
	@ApiOperation(value = "Create a Computer", notes = "Create a new computer.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to create computers.") })
	@POST
	@RequiresRights("canCreateNewHosts")
	Computer createComputer(@Context HttpServletRequest request, @ApiParam(name = "computer", value = "The settings of the new computer.", required = true) Computer computer, @QueryParam("expand") @ApiParam("Determines the computer information to include in the response. Use \"none\" to retrieve only basic computer information such as policyID and hostName. Use one or several expand options to retrieve a tailored response in addition to the basic information. Use \"all\" to retrieve all of the computer information. The default is \"all\", but we recommend using \"none\" or a limited set of options on all requests to improve performance.") Set<ComputerExpand.Expand> expand, @QueryParam("overrides") @ApiParam("Show only overrides defined for the current computer.") Boolean overrides) throws Exception;

	// The {computerID : \d+} template matches only one or more digits, so a path such as
	// computers/abc is never routed here. A digit string too long for Integer fails conversion,
	// and JAX-RS answers a failed path parameter conversion with 404.
	@ApiOperation(value = "Describe a Computer", notes = "Describe a computer by ID.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = { @ApiResponse(code = 404, message = "The computer does not exist.") })
	@GET
	@Path("{computerID : \\d+}")
	Computer describeComputer(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer to describe.") Integer computerID, @QueryParam("expand") @ApiParam("Determines the computer information to include in the response. Use \"none\" to retrieve only basic computer information such as policyID and hostName. Use one or several expand options to retrieve a tailored response in addition to the basic information. Use \"all\" to retrieve all of the computer information. The default is \"all\", but we recommend using \"none\" or a limited set of options on all requests to improve performance.") Set<ComputerExpand.Expand> expand, @QueryParam("overrides") @ApiParam("Show only overrides defined for the current computer.") Boolean overrides) throws Exception;

	// Shares its path with describeComputer and deleteComputer and is chosen by POST. Under the
	// documented contract, elements left unset in the body keep their stored values, so a client
	// can send only the elements it changes. The annotation names the canEditHostProperties right.
	@ApiOperation(value = "Modify a Computer", notes = "Modify a computer by ID. Any unset elements will be left unchanged.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to modify computers or the requested modification is not permitted."), @ApiResponse(code = 404, message = "The computer does not exist.") })
	@POST
	@Path("{computerID : \\d+}")
	@RequiresRights("canEditHostProperties")
	Computer modifyComputer(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer to modify.") Integer computerID, @ApiParam(name = "computer", value = "The settings of the computer to modify.", required = true) Computer computer, @QueryParam("expand") @ApiParam("Determines the computer information to include in the response. Use \"none\" to retrieve only basic computer information such as policyID and hostName. Use one or several expand options to retrieve a tailored response in addition to the basic information. Use \"all\" to retrieve all of the computer information. The default is \"all\", but we recommend using \"none\" or a limited set of options on all requests to improve performance.") Set<ComputerExpand.Expand> expand, @QueryParam("overrides") @ApiParam("Show only overrides defined for the current computer.") Boolean overrides) throws Exception;

	// Returns nothing, so JAX-RS answers a successful call with 204 No Content and no body. The
	// annotation names the canDeleteHosts right.
	@ApiOperation(value = "Delete a Computer", notes = "Delete a computer by ID. You cannot use this operation to delete a computer that is managed by a connector.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to delete computers.") })
	@DELETE
	@Path("{computerID : \\d+}")
	@RequiresRights("canDeleteHosts")
	void deleteComputer(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer to delete.") Integer computerID) throws Exception;

	// The setting is addressed by a free-form name segment after settings/. GET reads it, while
	// POST on the same path modifies it and DELETE resets it. With overrides set to true, the
	// documented behavior is to show the value only when this computer defines it.
	@ApiOperation(value = "Describe a Computer Setting", notes = "Return the value for a computer setting.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to view settings."), @ApiResponse(code = 404, message = "The setting does not exist.") })
	@GET
	@Path("{computerID : \\d+}/settings/{name}")
	SettingValue describeComputerSetting(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer.") Integer computerID, @PathParam("name") @ApiParam("The name of the setting.") String name, @QueryParam("overrides") @ApiParam("Show the value only if defined for the current computer.") Boolean overrides) throws Exception;

	// The new value arrives as the JSON body, and a SettingValue is returned. The annotation names
	// the same canEditHostProperties right as modifyComputer.
	@ApiOperation(value = "Modify a Computer Setting", notes = "Modify the value for a computer setting.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to modify settings or the requested modification is not permitted."), @ApiResponse(code = 404, message = "The setting does not exist.") })
	@POST
	@Path("{computerID : \\d+}/settings/{name}")
	@RequiresRights("canEditHostProperties")
	SettingValue modifyComputerSetting(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the policy.") Integer computerID, @PathParam("name") @ApiParam("The name of the setting.") String name, @ApiParam(name = "value", value = "The new value for the setting.", required = true) SettingValue value, @QueryParam("overrides") @ApiParam("Show the value only if defined for the current computer.") Boolean overrides) throws Exception;

	// DELETE on the setting path resets the setting rather than removing the computer. Unlike
	// deleteComputer, it returns a SettingValue, and it names the canEditHostProperties right like
	// the other write operations on a computer.
	@ApiOperation(value = "Reset a Computer Setting", notes = "Reset the value for a computer setting.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	@ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to modify settings or the requested modification is not permitted."), @ApiResponse(code = 404, message = "The setting does not exist.") })
	@DELETE
	@Path("{computerID : \\d+}/settings/{name}")
	@RequiresRights("canEditHostProperties")
	SettingValue resetComputerSetting(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the policy.") Integer computerID, @PathParam("name") @ApiParam("The name of the setting.") String name, @QueryParam("overrides") @ApiParam("Show the value only if defined for the current computer.") Boolean overrides) throws Exception;
}
