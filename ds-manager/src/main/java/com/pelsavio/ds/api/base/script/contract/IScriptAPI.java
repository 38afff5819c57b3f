/*
 * JAX-RS contract for the scripts resource, whose single GET returns script names as JSON inside a
 * Scripts object. The interface-level annotations apply to that operation: JSON media types,
 * Swagger tags and authorization, the api-version header, and the shared 200 and 403 responses.
 * The method also carries RequiresT0 and the canViewScheduledTasks right, and ScriptAPI supplies
 * the body with its own extra access check.
 */
package com.pelsavio.ds.api.base.script.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.annotations.RequiresT0;
import com.pelsavio.ds.api.base.script.objects.Scripts;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.ResponseHeader;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("scripts")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Api(tags = {"Scripts", "DSM_SWAGGER_DOC_TYPE:T0"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
		// Documented as required, so clients must send this header on every call under the scripts
		// path.
		@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
})
@ApiResponses({ @ApiResponse(code = 200, message = "Request is successful."),
		@ApiResponse(code = 403, message = "Not authorized to view scripts.") })
public interface IScriptAPI {
	/**
	 * List available scripts
	 */
	@GET
	@RequiresT0
	@RequiresRights("canViewScheduledTasks")
	@ApiOperation(value = "List Scripts", notes = "Lists all scripts.", responseHeaders = {
			@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
	Scripts listScripts(@Context HttpServletRequest request) throws Exception;
}
