/*
 * Declares the JAX-RS contract for file extension lists under the "fileextensionlists" resource,
 * with JSON bodies in both directions. It has six operations: list, search, create, describe,
 * modify and delete. Each method takes the servlet request through @Context, so an implementation
 * can read per-request attributes from it alongside the body and path ID. The Swagger annotations
 * only document behaviour: the required api-version header, response codes, and the rights named
 * by @RequiresRights for write operations.
 */
package com.pelsavio.ds.api.base.fileextensionlist.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.fileextensionlist.objects.FileExtensionList;
import com.pelsavio.ds.api.base.fileextensionlist.objects.FileExtensionLists;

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
 * The class-level implicit header and the 200 and 403 responses are documented for every operation
 * below, and each method adds its own codes on top.
 */
@Path("fileextensionlists")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"File Extension Lists"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(
   name = "api-version",
   value = "The version of the api being called.",
   dataType = "string",
   paramType = "header",
   required = true
)})
@ApiResponses(
   value = {@ApiResponse(
   code = 200,
   message = "Request is successful."
), @ApiResponse(
   code = 403,
   message = "Not authorized to view file extension lists."
)}
)
public interface IFileExtensionListAPI {
   // A GET on the collection root takes no body and returns every list, wrapped in a
   // FileExtensionLists collection.
   @GET
   @ApiOperation(
      value = "List File Extension Lists",
      notes = "Lists all file extension lists.",
      responseHeaders = {@ResponseHeader(
   name = "X-DSM-Version",
   description = "Version of the DSM which responded to the API call.",
   response = String.class
)}
   )
   FileExtensionLists listFileExtensionLists(@Context HttpServletRequest request) throws Exception;

   // Search uses POST rather than GET so the filter can travel as a JSON body, and the filter is
   // not marked required.
   @POST
   @Path("search")
   @ApiOperation(
      value = "Search File Extension Lists",
      notes = "Search for file extension lists using optional filters.",
      responseHeaders = {@ResponseHeader(
   name = "X-DSM-Version",
   description = "Version of the DSM which responded to the API call.",
   response = String.class
)}
   )
   FileExtensionLists searchFileExtensionLists(@Context HttpServletRequest request, @ApiParam(value = "A collection of options used to filter the search results.",name = "searchFilter") SearchFilter searchFilter) throws Exception;

   // A POST to the collection root creates a list, while a POST to an ID path modifies one; the
   // HTTP verb alone does not tell the two apart. The body is required, and the annotation names
   // the right that this operation is tied to.
   @POST
   @RequiresRights({"com.pelsavio.ds.antimalware:canCreateNewScanFileExtLists"})
   @ApiOperation(
      value = "Create a File Extension List",
      notes = "Create a new file extension list.",
      responseHeaders = {@ResponseHeader(
   name = "X-DSM-Version",
   description = "Version of the DSM which responded to the API call.",
   response = String.class
)}
   )
   @ApiResponses(
      value = {@ApiResponse(
   code = 403,
   message = "Not authorized to create file extension lists."
)}
   )
   FileExtensionList createFileExtensionList(@Context HttpServletRequest request,@ApiParam(value = "The settings of the new file extension list.",name = "fileExtensionList", required = true) FileExtensionList fileExtensionList) throws Exception;

   // The \d+ pattern matches only unsigned digit strings, so IDs such as "abc" or "-1" never reach
   // this method.
   @GET
   @Path("{fileExtensionListID : \\d+}")
   @ApiOperation(
      value = "Describe a File Extension List",
      notes = "Describe a file extension list by ID.",
      responseHeaders = {@ResponseHeader(
   name = "X-DSM-Version",
   description = "Version of the DSM which responded to the API call.",
   response = String.class
)}
   )
   @ApiResponses(
      value = {@ApiResponse(
   code = 404,
   message = "The file extension does not exist."
)}
   )
   FileExtensionList describeFileExtensionList(@Context HttpServletRequest request, @PathParam("fileExtensionListID") @ApiParam("The ID number of the file extension list to describe.") Integer fileExtensionListID) throws Exception;

   // This is a partial update: fields left unset in the body keep their stored values. Unlike the
   // other operations, it documents its response type and code instead of the version header.
   @POST
   @Path("{fileExtensionListID : \\d+}")
   @RequiresRights({"com.pelsavio.ds.antimalware:canEditScanFileExtListProperties"})
   @ApiOperation(
      value = "Modify a File Extension List",
      notes = "Modify a file extension list by ID. Any unset elements will be left unchanged.",
      code = 200,
      response = FileExtensionList.class
   )
   @ApiResponses(
      value = {@ApiResponse(
   code = 403,
   message = "Not authorized to modify file extension lists or the requested modification is not permitted."
), @ApiResponse(
   code = 404,
   message = "The file extension does not exist."
)}
   )
   FileExtensionList modifyFileExtensionList(@Context HttpServletRequest request, @PathParam("fileExtensionListID") @ApiParam("The ID number of the file extension list to modify.") Integer fileExtensionListID,@ApiParam(value = "The settings of the file extension list to modify.",name = "fileExtensionList", required = true) FileExtensionList fileExtensionList) throws Exception;

   // Deletion returns no body, and only a digits-only ID path is routed here.
   @DELETE
   @Path("{fileExtensionListID : \\d+}")
   @RequiresRights({"com.pelsavio.ds.antimalware:canDeleteScanFileExtLists"})
   @ApiOperation(
      value = "Delete a File Extension List",
      notes = "Delete a file extension list by ID.",
      responseHeaders = {@ResponseHeader(
   name = "X-DSM-Version",
   description = "Version of the DSM which responded to the API call.",
   response = String.class
)}
   )
   @ApiResponses(
      value = {@ApiResponse(
   code = 403,
   message = "Not authorized to delete file extension lists."
)}
   )
   void deleteFileExtensionList(@Context HttpServletRequest request, @PathParam("fileExtensionListID") @ApiParam("The ID number of the file extension list to delete.") Integer fileExtensionListID) throws Exception;
}
