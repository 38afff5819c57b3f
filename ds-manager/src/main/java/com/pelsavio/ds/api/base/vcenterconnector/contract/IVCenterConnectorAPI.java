/*
 * Declares the JAX-RS contract for the vCenter connector REST resource: listing, creating,
 * describing, modifying and deleting connectors, and removing the NSX Manager tied to one. Swagger
 * annotations describe each operation for the generated API documentation. Every method receives
 * the raw servlet request through @Context next to its path or body values. The create, modify,
 * delete and NSX Manager removal operations each carry @RequiresRights("canManageVirtual"), while
 * list and describe carry none.
 */
package com.pelsavio.ds.api.base.vcenterconnector.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.vcenterconnector.objects.VCenterConnector;
import com.pelsavio.ds.api.base.vcenterconnector.objects.VCenterConnectors;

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
import javax.ws.rs.core.Response;

/**
 * Paths in the methods are relative to this segment, and the JSON media types set here apply to
 * every method that does not override them.
 */
@Path("vcenterconnectors")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Api(tags = {"vCenter Connectors"}, authorizations = {
  @Authorization("DefaultAuthentication")
})
@ApiImplicitParams({
  // This only documents a required api-version header for every operation in the Swagger
  // description; nothing in this interface reads or checks the header.
  @ApiImplicitParam(name="api-version",
    value="Version of the API being called.",
    dataType="string",
    paramType="header",
    required=true
  )
})
@ApiResponses({
  // These responses are documented for all operations, and method-level @ApiResponses add further
  // codes such as 404 or 204 for individual operations.
  @ApiResponse(code=200, message="Successful operation."),
  @ApiResponse(code=403, message="Not authorized to view vCenter connectors.")
})
public interface IVCenterConnectorAPI {

  // A GET on the collection path itself returns the whole set wrapped in one VCenterConnectors
  // object, with no paging or filter parameters.
  @GET
  @ApiOperation(
    value = "List vCenter connectors",
    notes = "List all vCenter connectors.",
    responseHeaders = {
      @ResponseHeader(
        name = "X-DSM-Version",
        description = "Version of the Deep Security Manager that responded to the API call.",
        response = String.class
      )
   }
  )
  public VCenterConnectors listVCenterConnectors(@Context HttpServletRequest contextRequest) throws Exception;

  // A POST to the collection path creates a connector from the JSON body, which is marked required
  // in the docs, and returns the resulting connector.
  @POST
  @RequiresRights(value = "canManageVirtual")
  @ApiOperation(
    value = "Create a vCenter connector",
    notes = "Create a new vCenter connector.",
    responseHeaders = {
      @ResponseHeader(
        name = "X-DSM-Version",
        description = "Version of the DSM which responded to the API call.",
        response = String.class
      )
   }
  )
  @ApiResponses({
    @ApiResponse(code=403, message="Not authorized to create vCenter Connector.")
  })
  public VCenterConnector createVCenterConnector(@Context HttpServletRequest contextRequest,
    @ApiParam(
      name = "vcenterConnector",
      value = "Settings for the new vCenter connector.",
      required = true
    ) VCenterConnector vcenterConnector) throws Exception;  

  // The {virtualID : \d+} template matches only all-digit segments, so "vcenterconnectors/42"
  // binds virtualID to 42, while "vcenterconnectors/abc" or "-1" matches none of the ID paths
  // here.
  @GET
  @Path("{virtualID : \\d+}")
  @ApiOperation(
    value = "Describe a vCenter Connector",
    notes = "Describe a vCenter connector by ID.",
    responseHeaders = {
      @ResponseHeader(
        name = "X-DSM-Version",
        description = "Version of the DSM which responded to the API call.",
        response = String.class
      )
   }
  )
  @ApiResponses({
    @ApiResponse(code=404, message="The vCenter connector does not exist.")
  })
  public VCenterConnector describeVCenterConnector(@Context HttpServletRequest contextRequest,
    @ApiParam(value = "ID number of the vCenter connector to describe.") 
      @PathParam("virtualID") Integer virtualID
    ) throws Exception;

  // Modification uses POST on the ID path rather than PUT, so it is told apart from create only by
  // the path; unlike create, the body is not marked required.
  @POST
  @Path("{virtualID : \\d+}")
  @RequiresRights(value = "canManageVirtual")
  @ApiOperation(
    value = "Modify a vCenter Connector",
    notes = "Modify a vCenter connector by ID.",
    responseHeaders = {
      @ResponseHeader(
        name = "X-DSM-Version",
        description = "Version of the DSM which responded to the API call.",
        response = String.class
      )
   }
  )
  @ApiResponses({
    @ApiResponse(code=403, message="Not authorized to modify the vCenter connector, or the requested modification is not permitted."),
    @ApiResponse(code=404, message="The vCenter Connector does not exist.")
  })
  public VCenterConnector modifyVCenterConnector(@Context HttpServletRequest contextRequest,
    @ApiParam(value = "ID number of the vCenter Connector to modify.") 
      @PathParam("virtualID") Integer virtualID,
    @ApiParam(
      name = "vcenterConnector",
      value = "The settings of the vCenter connector to modify.")
      VCenterConnector vcenterConnector) throws Exception;

  // This returns a raw Response rather than an entity, which lets the implementation reply with
  // the 204 No Content documented below.
  @DELETE
  @Path("{virtualID : \\d+}")
  @ApiOperation(
    value = "Delete a vCenter connector",
    notes = "Delete a vCenter connector by ID.",
    responseHeaders = {
      @ResponseHeader(
        name = "X-DSM-Version",
        description = "Version of the DSM which responded to the API call.",
        response = String.class
      )
   }
  )
  @ApiResponses({
    @ApiResponse(code=204, message="Successful operation."),
    @ApiResponse(code=403, message="Not authorized to delete the vCenter connector or the requested modification is not permitted.")
  })
  @RequiresRights(value = "canManageVirtual")
  public Response deleteVCenterConnector(@Context HttpServletRequest contextRequest,
    @ApiParam("ID number of the vCenter connector whose NSX Manager will be removed.")
      @PathParam("virtualID") Integer virtualID) throws Exception;

  // The sub-path "nsxmanagers" under the same digit-only ID targets only the connector's NSX
  // Manager association, so it never matches the plain connector DELETE above.
  @DELETE
  @Path("{virtualID : \\d+}/nsxmanagers")
  @RequiresRights(value = "canManageVirtual")
  @ApiOperation(
    value = "Remove NSX Manager",
    notes = "Remove the NSX Manager associated with the vCenter connector by ID.",
    responseHeaders = {
        @ResponseHeader(
          name = "X-DSM-Version",
          description = "Version of the DSM which responded to the API call.",
          response = String.class
        )
  })
  @ApiResponses({
      @ApiResponse(code=204, message="Successful operation."),
      @ApiResponse(code=403, message="Not authorized to delete the vCenter connector or the requested modification is not permitted.")
  })
  public Response removeNSXManager(@Context HttpServletRequest contextRequest,
      @ApiParam("ID number of the vCenter Connector to be deleted.")
      @PathParam("virtualID") Integer virtualID) throws Exception;

}
