/*
 * Declares the JSON REST contract for AWS connectors under the "awsconnectors" path, with Swagger
 * annotations documenting each operation, the required api-version header and the X-DSM-Version
 * response header. The list, search and describe reads carry no rights annotation, while create,
 * modify and delete are marked RequiresRights("canManageCloud"). Each method receives the servlet
 * request through @Context so that the implementation can read the caller's context from it.
 * Routes that take an ID match only digits, so a path such as "awsconnectors/abc" never reaches
 * describe, modify or delete.
 */
package com.pelsavio.ds.api.base.awsconnectors.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.awsconnectors.objects.AWSConnector;
import com.pelsavio.ds.api.base.awsconnectors.objects.AWSConnectors;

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

@Path("awsconnectors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"AWS Connectors" }, authorizations = @Authorization(value= "DefaultAuthentication"))
@ApiImplicitParams({
	// Declared once on the interface, so the header is documented as required for every operation
	// below.
	@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
	})
@ApiResponses({
	// These class-level responses describe all operations, and the per-method @ApiResponses blocks
	// add codes such as 404 on top of them.
	@ApiResponse(code = 200, message = "Request is successful."),
	@ApiResponse(code = 403, message = "Not authorized to view AWS Connectors.")
})
public interface IAWSConnectorAPI {
	// GET on the collection root takes no filter and returns every connector the implementation
	// can select.
	@GET
	@ApiOperation(value = "List AWS Connectors", notes = "Lists all AWS Connectors.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	AWSConnectors listAWSConnectors(@Context HttpServletRequest request) throws Exception;
	
	// Search is a POST so that the SearchFilter travels in the JSON body, and the filter is
	// optional.
	@POST
	@Path("search")
	@ApiOperation(value = "Search AWS Connectors", notes = "Search for AWS Connectors using optional filters.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	AWSConnectors searchAWSConnectors(@Context HttpServletRequest request, 
			@ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") 
			SearchFilter searchFilter) throws Exception;
	
	// The regex \\d+ accepts "awsconnectors/12" and binds 12 to internalID, but it rejects
	// non-numeric segments.
	@GET
	@Path("{awsConnectorID : \\d+}")
	@ApiOperation(value = "Describe an existing AWS Connector", notes = "Describe an AWS Connector by ID.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses({
		@ApiResponse(code = 404, message = "The AWS Connector does not exist.")
	})
	AWSConnector describeAWSConnector(@Context HttpServletRequest request, 
			@ApiParam("The ID number of the AWS Connector to describe.") 
			@PathParam("awsConnectorID") Integer internalID) throws Exception;
	
	// This shares POST with search and modify, and JAX-RS tells them apart by path: the bare root
	// is create, "search" is search and a numeric segment is modify.
	@POST
	@RequiresRights("canManageCloud")
	@ApiOperation(value = "Create an AWS Connector", notes = "Create a new AWS Connector.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses({
		@ApiResponse(code = 403, message = "Not authorized to create AWS Connectors.")
	})
	AWSConnector createAWSConnector(@Context HttpServletRequest request, 
			@ApiParam(name = "awsConnector", value = "The settings of the new AWS Connector.", required = true) 
			AWSConnector awsConnector) throws Exception;
	
	// Modify is a POST on the ID path, and fields left unset in the body are documented as
	// unchanged.
	@POST
	@Path("{awsConnectorID : \\d+}")
	@RequiresRights("canManageCloud")
	@ApiOperation(value = "Modify an AWS Connector", notes = "Modify the specified AWS Connector by ID. Any unset elements will be left unchanged.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses({
		@ApiResponse(code = 403, message = "Not authorized to modify AWS Connectors or the requested modification is not permitted."),
		@ApiResponse(code = 404, message = "The AWS account does not exist.")
	})
	AWSConnector modifyAWSConnector(@Context HttpServletRequest request, 
			@ApiParam("The ID number of the AWS Connector to modify.") 
			@PathParam("awsConnectorID") Integer internalID,
			@ApiParam("Immediately trigger a synchronization for the AWS Connector.") 
			@QueryParam("sync") Boolean sync, 
			@ApiParam(name = "awsConnector", value = "The settings of the AWS Connector to modify.", required = true) 
			AWSConnector awsConnector) throws Exception;
	
	// Delete returns no body, so success shows only as the status code.
	@DELETE
	@Path("{awsConnectorID : \\d+}")
	@RequiresRights("canManageCloud")
	@ApiOperation(value = "Delete an AWS Connector", notes = "Delete an existing AWS Connector by ID.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
	@ApiResponses({
		@ApiResponse(code = 403, message = "Not authorized to delete AWS Connectors.")
	})
	void deleteAWSConnector(@Context HttpServletRequest request, 
			@ApiParam("The ID number of the AWS Connector to delete.") 
			@PathParam("awsConnectorID") Integer internalID) throws Exception;
}
