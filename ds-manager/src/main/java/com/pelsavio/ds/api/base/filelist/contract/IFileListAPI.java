package com.pelsavio.ds.api.base.filelist.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.filelist.objects.FileList;
import com.pelsavio.ds.api.base.filelist.objects.FileLists;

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
 * API for interacting with file list objects.
 */
@Path("filelists")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(
	tags = { "File Lists" },
	authorizations = { @Authorization("DefaultAuthentication") }
)
@ApiImplicitParams({
    // Declared once at interface level, so every operation here needs the api-version header.
    @ApiImplicitParam(
    	name = "api-version",
        value = "The version of the api being called.",
        dataType = "string",
        paramType = "header",
        required = true
    )
})
@ApiResponses( {
	// These responses apply to every operation below. Methods list extra 403 or 404 cases only
	// where their own rights or ID lookup add them.
	@ApiResponse(
		code = 200,
		message = "Request is successful."
	),
	@ApiResponse(
		code = 403,
		message = "Not authorized to view file lists."
	)
} )
public interface IFileListAPI {
	/**
	 * Returns all file list objects.
	 * 
	 * @param httpRequest The HTTP servlet request object.
	 * 
	 * @return A list of all file list objects.
	 */
	@GET
	@ApiOperation(
		value = "List File Lists",
		notes = "Lists all file lists.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	public FileLists listFileLists(@Context HttpServletRequest httpRequest) throws Exception;
	
	/**
	 * Search for all file lists that match a collection of optional filters.
	 * 
	 * @param httpRequest The HTTP servlet request object.
	 * @param searchFilter A collection of options used to filter the search results.
	 * 
	 * @return A list of file lists matching all provided optional filters.
	 */
	@POST
	@Path("search")
	@ApiOperation(
		value = "Search File Lists",
		notes = "Search for file lists using optional filters.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	public FileLists searchFileLists(
		@Context HttpServletRequest httpRequest,
		@ApiParam(
			name = "searchFilter",
			value = "A collection of options used to filter the search results."
		) SearchFilter searchFilter
	) throws Exception;
	
	/**
	 * Creates a file list.
	 * 
	 * @param httpRequest The HTTP servlet request object.
	 * @param requestFileList The file list to create.
	 * 
	 * @return The file list that was created.
	 */
	@POST
	@RequiresRights("com.pelsavio.ds.antimalware:canCreateNewScanFileLists")
	@ApiOperation(
		value = "Create a File List",
		notes = "Create a new file list.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses( {
		// Only this operation and modify, delete carry a RequiresRights right, so list, search and
		// describe document just the interface-level 403.
		@ApiResponse(
			code = 403,
			message = "Not authorized to create file lists."
		)
	} )
	public FileList createFileList(
		@Context HttpServletRequest httpRequest,
		@ApiParam(
			name = "fileList",
			value = "The settings of the new file list.",
			required = true
		) FileList requestFileList
	) throws Exception;
	
	/**
	 * Describes a file list object.
	 * 
	 * @param httpRequest The HTTP servlet request object.
	 * @param fileListID The ID number of the file list to describe.
	 * 
	 * @return The file list.
	 */
	@GET
	@Path("{fileListID : \\d+}")
	@ApiOperation(
		value = "Describe a File List",
		notes = "Describe a file list by ID.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses( {
		// The ID path pattern accepts digits only, so a non-numeric ID never reaches this method.
		// A digit string too large for Integer, such as 99999999999, still matches the pattern.
		// JAX-RS then fails the path parameter conversion and answers 404 before this method runs.
		@ApiResponse(
			code = 404,
			message = "The file list does not exist."
		)
	} )
	public FileList describeFileList(
		@Context HttpServletRequest httpRequest,
		@ApiParam(
			value = "The ID number of the anti-malware configuration to describe."
		) @PathParam("fileListID") Integer fileListID
	) throws Exception;
	
	/**
	 * Edits a file list.
	 * 
	 * @param httpRequest The HTTP servlet request object.
	 * @param fileListID The ID number of the file list to modify.
	 * @param requestFileList The file list object containing the desired properties.
	 * 
	 * @return The updated file list.
	 */
	@POST
	@Path("{fileListID : \\d+}")
	@RequiresRights("com.pelsavio.ds.antimalware:canEditScanFileListProperties")
	@ApiOperation(
		value = "Modify a File List",
		notes = "Modify a file list by ID. Any unset elements will be left unchanged.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses( {
		// Modify uses POST on the ID path, not PUT, and is a partial update. Fields left unset in
		// the body keep their stored values. The 403 also covers the case where the save itself is
		// refused for the caller.
		@ApiResponse(
			code = 403,
			message = "Not authorized to modify file lists or the requested modification is not permitted."
		),
		@ApiResponse(
			code = 404,
			message = "The file list does not exist."
		)
	} )
	public FileList modifyFileList(
		@Context HttpServletRequest httpRequest,
		@ApiParam(
			value = "The ID number of the file list to modify."
		) @PathParam("fileListID") Integer fileListID,
		@ApiParam(
			name = "fileList",
			value = "The settings of the file list to modify.",
			required = true
		) FileList requestFileList
	) throws Exception;
	
	/**
	 * Deletes a file list.
	 * 
	 * @param httpRequest The HTTP servlet request object.
	 * @param fileListID The ID number of the file list to delete.
	 */
	@DELETE
	@Path("{fileListID : \\d+}")
	@RequiresRights("com.pelsavio.ds.antimalware:canDeleteScanFileLists")
	@ApiOperation(
		value = "Delete a File List",
		notes = "Delete a file list by ID.",
		responseHeaders = {
			@ResponseHeader(
				name = "X-DSM-Version",
				description = "Version of the DSM which responded to the API call.",
				response = String.class
			)
		}
	)
	@ApiResponses( {
		// Delete returns no body. Clients should not rely on a 404 for an already deleted ID,
		// because the implementation treats a missing list as deleted.
		@ApiResponse(
			code = 403,
			message = "Not authorized to delete file lists."
		)
	} )
	public void deleteFileList(
		@Context HttpServletRequest httpRequest,
		@ApiParam(
			value = "The ID number of the file list to delete."
		) @PathParam("fileListID") Integer fileListID
	) throws Exception;
}
