/*
 * Declares the JAX-RS contract for GET agentcertificateissuers, which returns the certificates,
 * and where present the encrypted private keys, that an agent uses for TLS authentication. The
 * request and response bodies are JSON. Swagger tags it as a microservice document. Every call
 * must send an api-version header.
 */
package com.pelsavio.ds.api.base.agentcertificateissuers.contract;

import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.agentcertificateissuers.object.AgentCertificateIssuers;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("agentcertificateissuers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags={"Agent Certificate Issuers", "DSM_SWAGGER_DOC_TYPE:MICROSERVICE"}, authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams({
    // Declared at type level, so the required api-version header applies to every operation in
    // this interface.
    @ApiImplicitParam(name = "api-version",
            value = "The version of the api being called.",
            dataType = "string",
            paramType = "header",
            required = true)
})
@ApiResponses({
        // These codes apply to every operation here; 403 covers callers who lack the microservice
        // or rights checks placed on the method.
        @ApiResponse(code = 200, message = "Request is successful"),
        @ApiResponse(code = 403, message = "Not authorized to retrieve credentials.")
})
public interface IAgentCertificateIssuersAPI {

    // The caller must pass both the microservice check and the canViewAgentCertificateIssuer
    // right. The servlet request is injected through @Context so the implementation can read
    // request attributes and set new ones.
    @GET
    @RequiresMicroservice
    @RequiresRights("canViewAgentCertificateIssuer")
    @ApiOperation(value = "Retrieve TLS Credentials", notes = "Retrieve a set of TLS credentials to authenticate an agent")
    AgentCertificateIssuers listAgentCertificateIssuersCredentials(@Context HttpServletRequest request) throws Exception;
}
