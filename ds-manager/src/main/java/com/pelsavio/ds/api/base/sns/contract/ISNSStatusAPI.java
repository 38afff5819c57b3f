/*
 * Declares the JAX-RS contract for reporting SNS status: a POST on the snsstatus path binds its
 * JSON body to an SNSStatus and returns an SNSStatus as JSON. The request is injected through
 * @Context, so clients send only the body. Like the configuration contract, it documents the
 * required api-version header and the X-DSM-Version response header through Swagger annotations,
 * which do not change runtime behaviour.
 */
package com.pelsavio.ds.api.base.sns.contract;

import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.sns.objects.SNSStatus;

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
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("snsstatus")
@Produces("application/json")
@Consumes("application/json")
@Api(
	tags = {"SNS", "DSM_SWAGGER_DOC_TYPE:MICROSERVICE"},
	authorizations = @Authorization("DefaultAuthentication")
)
@ApiImplicitParams({
	@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true),
})
@ApiResponses(value = {
	@ApiResponse(code = 200, message = "Request is successful."),
	@ApiResponse(code = 403, message = "Not authorized to update sns status.")
})
public interface ISNSStatusAPI {

	@POST
	@RequiresMicroservice
	@RequiresRights("canUpdateSNSStatus")
	@ApiOperation(
		value = "Update SNS status",
		notes = "Update SNS status.",
		responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
	)
	@ApiResponses(value = {
		@ApiResponse(code = 403, message = "Not authorized to update sns status.")
	})
	SNSStatus updateSNSStatus(@Context HttpServletRequest request, @ApiParam(name = "SNSStatus", value = "SNSStatus.java.", required = true) SNSStatus st) throws Exception;

}
