/*
 * Declares the JAX-RS resource contract for application types under the "applicationtypes" path:
 * list and describe are GETs, search and create are POSTs, modify is a POST to an ID path, and
 * delete is a DELETE to the same ID path. Every operation receives the servlet request through
 * @Context, and implementations read their user context from that request. Create, modify and
 * delete each carry a @RequiresRights annotation naming a network right, while list, search and
 * describe carry none. The Swagger annotations document every operation, including its
 * X-DSM-Version response header and any extra error codes.
 */
package com.pelsavio.ds.api.base.applicationtype.contract;

import com.pelsavio.ds.api.SearchFilter;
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
import javax.ws.rs.core.Context;

@Path("applicationtypes")
@Produces("application/json")
@Consumes("application/json")
@Api(tags = "Application Types", authorizations = {
  @Authorization("DefaultAuthentication")
})
@ApiImplicitParams({
  // The header is declared once for the whole interface and marked required, so the generated
  // documentation lists it on every operation.
  @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
})
@ApiResponses(value = {
  @ApiResponse(code = 200, message = "Request is successful."),
  @ApiResponse(code = 403, message = "Not authorized to view application types.")
})
public interface IApplicationTypeAPI {

  /**
   * Lists application types.
   *
   * @return a list of application types
   */
  @GET
  @ApiOperation(value = "List Application Types", notes = "Lists all application types.", responseHeaders = {
    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
  })
  ApplicationTypes listApplicationTypes(@Context final HttpServletRequest request)
    throws Exception;

  /**
   * Searches for application types.
   *
   * @param searchFilter the parameters to filter results by
   * @return a list of application types
   */
  @POST
  @Path("search")
  @ApiOperation(value = "Search Application Types", notes = "Search for application types using optional filters.", responseHeaders = {
    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
  })
  ApplicationTypes searchApplicationTypes(@Context final HttpServletRequest request,
                                          @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") final SearchFilter searchFilter)
    throws Exception;

  /**
   * Creates a new application type.
   *
   * @param requestApplicationType the new application type
   * @return the created application type
   */
  @POST
  @RequiresRights("com.pelsavio.ds.network:canCreateNewConnectionTypes")
  @ApiOperation(value = "Create an Application Type", notes = "Create a new application type.", responseHeaders = {
    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
  })
  ApplicationType createApplicationType(@Context final HttpServletRequest request,
                                        @ApiParam(name = "applicationType", value = "The settings of the new application type.", required = true) final ApplicationType requestApplicationType)
    throws Exception;

  /**
   * Returns the application type identified by this ID.
   *
   * @param applicationTypeID the identifier of the application type
   * @return the application type object
   */
  @GET
  @Path("{applicationTypeID : \\d+}")
  @ApiOperation(value = "Describe an Application Type", notes = "Describe an application type by ID.", responseHeaders = {
    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
  })
  @ApiResponses(value = {
    @ApiResponse(code = 404, message = "The application type does not exist.")
  })
  ApplicationType describeApplicationType(@Context final HttpServletRequest request, @ApiParam("The ID number of the application type to describe.") @PathParam("applicationTypeID") final Integer applicationTypeID)
    throws Exception;

  /**
   * Modifies the application type identified by this ID.
   *
   * @param applicationTypeID          the identifier of the application type
   * @param requestApplicationTypeUser the application type
   * @return the application type object
   */
  @POST
  @Path("{applicationTypeID : \\d+}")
  @RequiresRights("com.pelsavio.ds.network:canEditConnectionTypeProperties")
  @ApiOperation(value = "Modify an Application Type", notes = "Modify an application type by ID. Any unset elements will be left unchanged.", responseHeaders = {
    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
  })
  @ApiResponses(value = {
    @ApiResponse(code = 403, message = "Not authorized to modify application types or the requested modification is not permitted."),
    @ApiResponse(code = 404, message = "The application type does not exist.")
  })
  ApplicationType modifyApplicationType(@Context final HttpServletRequest request,
                                        @ApiParam("The ID number of the application type to modify.") @PathParam("applicationTypeID") final Integer applicationTypeID,
                                        @ApiParam(name = "applicationType", value = "The settings of the application type to modify.", required = true) final ApplicationType requestApplicationTypeUser)
    throws Exception;

  /**
   * Deletes the application type identified by this ID.
   *
   * @param applicationTypeID the identifier of the application type
   */
  @DELETE
  @Path("{applicationTypeID : \\d+}")
  @RequiresRights("com.pelsavio.ds.network:canDeleteConnectionTypes")
  @ApiOperation(value = "Delete an Application Type", notes = "Delete an application type by ID.", responseHeaders = {
    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
  })
  @ApiResponses(value = {
    @ApiResponse(code = 403, message = "Not authorized to delete application types.")
  })
  void deleteApplicationType(@Context final HttpServletRequest request, @ApiParam("The ID number of the application type to delete.") @PathParam("applicationTypeID") final Integer applicationTypeID)
    throws Exception;
}
