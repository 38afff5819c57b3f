/*
 * Declares the JAX-RS contract for POST agentdeploymentscripts, which exchanges JSON on both
 * sides. Authentication is required at type level, so it covers the single operation. The request
 * body is an AgentDeploymentScript carrying the platform and activation details, and the response
 * is another AgentDeploymentScript. Swagger also documents an X-DSM-Version response header that
 * reports which manager answered. The injected servlet request gives the implementation access to
 * request attributes.
 */
package com.pelsavio.ds.api.base.agentdeploymentscript.contract;

import com.pelsavio.ds.api.annotations.RequiresAuthentication;
import com.pelsavio.ds.api.base.agentdeploymentscript.objects.AgentDeploymentScript;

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
import javax.ws.rs.core.MediaType;

/**
 * Generates agent deployment scripts.
 */
@Path("agentdeploymentscripts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@Api(tags = {"Agent Deployment Scripts"}, authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams({
    // Applies to every operation in the interface: clients must send an api-version header, or the
    // request does not match this contract.
    @ApiImplicitParam(name = "api-version",
            value = "The version of the api being called.",
            dataType = "string",
            paramType = "header",
            required = true)
})
@ApiResponses({
    // Swagger response codes shared by the interface; 403 documents a caller who is not allowed to
    // retrieve deployment scripts.
    @ApiResponse(code=200, message="Request is successful."),
    @ApiResponse(code=403, message="Not authorized to retrieve agent deployment scripts.")
})
public interface IAgentDeploymentScriptAPI {

    /**
     * Creates Agent Deployment Scripts of type AgentDeploymentScript using supplied request body.
     */
    @POST
    @ApiOperation(value = "Generate Agent Deployment Scripts",
    		notes = "Generate agent deployment scripts by platform.",
    		responseHeaders = @ResponseHeader(name = "X-DSM-Version",
    			description = "Version of the DSM which responded to the API call.",
    			response = String.class))
    public AgentDeploymentScript generateAgentDeploymentScript(
    		@Context HttpServletRequest request, 
    		@ApiParam(name = "agentDeploymentScript", value="The platform type and activation details for the agent.") 
    		AgentDeploymentScript agentDeploymentScript) throws Exception;
}
