/*
 * Declares the JAX-RS contract for reading AWS connector settings: a single GET on the
 * awsconnectorsettings path that consumes and produces JSON and returns an AwsConnectorSettings
 * object. Swagger annotations document the 200 and 403 responses and an X-DSM-Version response
 * header, and RequiresRights names the canManageCloud right a caller must hold.
 */
package com.pelsavio.ds.api.base.awsconnectorsettings.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.awsconnectorsettings.object.AwsConnectorSettings;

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

@Consumes("application/json")
@Produces({ "application/json" })
@Api(tags = { "AWS Connector Settings" }, authorizations = { @Authorization(value = "DefaultAuthentication") })
@Path("awsconnectorsettings")
@ApiImplicitParams({
    // Declared at interface level, so the api-version header is required on every operation here.
    @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", required = true, dataType = "string", paramType = "header")
})
@ApiResponses({
    @ApiResponse(code = 200, message = "Request is successful."),
    @ApiResponse(code = 403, message = "Not authorized to retrieve connector settings.")
})
public interface IAwsConnectorSettingsAPI {

    // Takes the raw servlet request so that the implementation can read the caller's user context
    // from a request attribute.
    @GET
    @RequiresRights("canManageCloud")
    @ApiOperation(value = "List AWS Connector Settings",
                    responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) }
        )
    AwsConnectorSettings listAwsConnectorSettings(@Context HttpServletRequest request) throws Exception;
}
