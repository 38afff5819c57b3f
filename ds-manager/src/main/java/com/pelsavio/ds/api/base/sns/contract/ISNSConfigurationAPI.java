/*
 * Declares the JAX-RS contract for reading the SNS forwarding configuration: a GET on the
 * snsconfiguration path returns an SNSConfiguration written as JSON. The servlet request is
 * injected through @Context and is not sent by the caller. The Swagger annotations only shape the
 * generated API documentation and enforce nothing at runtime. They cover the required api-version
 * header, declared at interface level so it is listed for every operation here, and the
 * X-DSM-Version response header.
 */
package com.pelsavio.ds.api.base.sns.contract;

import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.sns.objects.SNSConfiguration;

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

@Path("snsconfiguration")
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
	@ApiResponse(code = 403, message = "Not authorized to view SNS configuration.")
})
public interface ISNSConfigurationAPI {

	// The method takes no query or path parameters, so each call returns the one configuration the
	// implementation resolves. The checked Exception lets implementations pass failures on for the
	// JAX-RS runtime to turn into an error response.
	@GET
	@RequiresMicroservice
	@RequiresRights("canViewSNSConfiguration")
	@ApiOperation(
		value = "Describe an SNS configuration used for forwarding events",
		notes = "Describe an SNS forwarding configuration.",
		responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
	)
	SNSConfiguration describeSNSConfiguration(@Context HttpServletRequest request) throws Exception;

}
