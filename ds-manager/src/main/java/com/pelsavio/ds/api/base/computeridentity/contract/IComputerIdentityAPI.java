/*
 * Declares the JAX-RS contract for a POST to computers/identities. The call takes an agent's
 * identity properties as JSON and returns the matching computer record as JSON. Swagger
 * annotations describe the required api-version header, the default authorization, and the 200 and
 * 403 responses.
 */
package com.pelsavio.ds.api.base.computeridentity.contract;

import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.base.computeridentity.objects.IdentityRequest;
import com.pelsavio.ds.api.base.computeridentity.objects.IdentityResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * An API to look up the computer record associated with an agent.
 * 
 */
@Path("computers/identities")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"Computer Identities", "DSM_SWAGGER_DOC_TYPE:MICROSERVICE"}, authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams(@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true))
//@formatter:off
@ApiResponses(value = {
    @ApiResponse(code = 200, message = "Request is successful."),
    @ApiResponse(code = 403, message = "Not authorized to retrieve agent identity.") })
//@formatter:on
public interface IComputerIdentityAPI {

    // The servlet request is injected through @Context so an implementation can read attributes
    // set on it, and the JSON body is bound to IdentityRequest. The throws clause lets an
    // implementation rethrow any failure unchanged.
    @POST
    @RequiresMicroservice
    @ApiOperation(value = "Return Agent Identity", //
        notes = "Return a computer record associated with a given agent. Note: It is possible that a new record will be created if a matching record does not exist. The computer record will be activated if necessary "
            + "and if the configuration allows.")
    public IdentityResponse retrieveComputerIdentity(//
        @Context HttpServletRequest request, //
        @ApiParam(name = "identityRequest", value = "A set of properties originating from the agent used to find a matching computer record.") IdentityRequest identityRequest) throws Exception;

}
