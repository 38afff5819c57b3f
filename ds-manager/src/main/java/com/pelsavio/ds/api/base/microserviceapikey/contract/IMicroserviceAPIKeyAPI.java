package com.pelsavio.ds.api.base.microserviceapikey.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.MicroserviceException;
import com.pelsavio.ds.api.annotations.RequiresAuthentication;
import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.annotations.RequiresT0;
import com.pelsavio.ds.api.base.microserviceapikey.objects.MicroserviceAPIKey;
import com.pelsavio.ds.api.base.microserviceapikey.objects.MicroserviceAPIKeyCurrent;
import com.pelsavio.ds.api.base.microserviceapikey.objects.MicroserviceAPIKeys;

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
 * This API manages the creation, deletion, modification, and listing of the
 * Microservice API keys.
 */
@Path("microserviceapikeys")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@Api(tags = { "Microservice API Keys", "DSM_SWAGGER_DOC_TYPE:MICROSERVICE" }, authorizations = @Authorization("DefaultAuthentication"))
@ApiImplicitParams({
    // Every operation in this interface needs the api-version header, and the 200 and 403
    // responses declared here apply to all of them on top of their own. ID routes only match
    // digits (\d+), so the literal paths "search" and "current" never reach an ID route. Modify
    // uses POST on the ID path, while create uses POST on the root path. Every operation also
    // carries @RequiresT0 and @RequiresMicroservice. "current" declares no rights, so any caller
    // that passes those checks can reach it.
    @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true) })
@ApiResponses(value = { @ApiResponse(code = 200, message = "Request is successful."),
                        @ApiResponse(code = 403, message = "Not authorized to view microservice API keys.") })
public interface IMicroserviceAPIKeyAPI {
    /**
     * Returns all {@link MicroserviceAPIKey}s in the {@link MicroserviceTenant}.
     * 
     * @param request The {@link HttpServletRequest}.
     * 
     * @return All {@link MicroserviceAPIKey}s in the current {@link MicroserviceTenant}.
     * 
     * @throws Exception
     */
    @GET
    @RequiresT0
    @RequiresMicroservice
    @RequiresRights("canViewApiKeys")
    @ApiOperation(value = "List Microservice API Keys", notes = "Lists all microservice API keys.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    public MicroserviceAPIKeys listMicroserviceAPIKeys(@Context final HttpServletRequest request) throws Exception;

    /**
     * Returns all {@link MicroserviceAPIKey}s in the {@link MicroserviceTenant} which match the filters in {@link SearchFilter}.
     * 
     * @param request The {@link HttpServletRequest}.
     * @param searchFilter The filter to apply to the results.
     * 
     * @return All {@link MicroserviceAPIKey}s in the current {@link MicroserviceTenant} which match the filters in {@link SearchFilter}.
     * 
     * @throws Exception
     */
    @POST
    @Path("search")
    @RequiresT0
    @RequiresMicroservice
    @RequiresRights("canViewApiKeys")
    @ApiOperation(value = "Search Microservice API Keys", notes = "Search for microservice API keys using optional filters.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    public MicroserviceAPIKeys searchMicroserviceAPIKeys(@Context final HttpServletRequest request,
                                                         @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") final SearchFilter searchFilter) throws Exception;

    /**
     * Creates a new {@link MicroserviceAPIKey} in the {@link MicroserviceTenant}.
     * 
     * @param request The {@link HttpServletRequest}.
     * @param microserviceAPIKey The representation of a {@link MicroserviceAPIKey}'s properties.
     * 
     * @return The created {@link MicroserviceAPIKey}.
     * 
     * @throws Exception
     */
    @POST
    @RequiresT0
    @RequiresMicroservice
    @MicroserviceException
    @RequiresRights("canCreateNewApiKeys")
    @ApiOperation(value = "Create a Microservice API Key", notes = "Create a new microservice API key.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to create microservice API keys.") })
    public MicroserviceAPIKey createMicroserviceAPIKey(@Context final HttpServletRequest request,
                                                       @ApiParam(name = "microserviceAPIKey", value = "The settings of the new microservice API key.", required = true) final MicroserviceAPIKey microserviceAPIKey) throws Exception;

    /**
     * Returns the {@link MicroserviceAPIKey} associated with the given microserviceAPIKeyID in the current
     * {@link MicroserviceTenant}.
     * 
     * @param request The {@link HttpServletRequest}.
     * @param microserviceAPIKeyID ID of the {@link MicroserviceAPIKey} to be described.
     * 
     * @return The {@link MicroserviceAPIKey} associated with the given microserviceAPIKeyID in the current
     *         {@link MicroserviceTenant}.
     * 
     * @throws Exception
     */
    @GET
    @RequiresT0
    @RequiresMicroservice
    @Path("{microserviceAPIKeyID : \\d+}")
    @RequiresRights("canViewApiKeys")
    @ApiOperation(value = "Describe a Microservice API Key", notes = "Describe a microservice API key by ID.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = { @ApiResponse(code = 404, message = "The microservice API key does not exist.") })
    public MicroserviceAPIKey describeMicroserviceAPIKey(@Context final HttpServletRequest request,
                                                         @ApiParam(value = "The ID number of the microservice API key to describe.") @PathParam("microserviceAPIKeyID") final Integer microserviceAPIKeyID) throws Exception;

    /**
     * Modifies information about the given {@link MicroserviceAPIKey}.
     * 
     * @param request The {@link HttpServletRequest}.
     * @param microserviceAPIKeyID The ID of the microservice API key being modified.
     * @param microserviceAPIKey The representation of a {@link MicroserviceAPIKey}'s properties to be changed.
     * 
     * @return The modified {@link MicroserviceAPIKey} in the current {@link MicroserviceTenant}.
     * 
     * @throws Exception
     */
    @POST
    @RequiresT0
    @RequiresMicroservice
    @Path("{microserviceAPIKeyID : \\d+}")
    @RequiresRights("canEditApiKeyProperties")
    @ApiOperation(value = "Modify a Microservice API Key", notes = "Modify a microservice API key by ID. Any unset elements will be left unchanged.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to modify microservice API keys or the requested modification is not permitted."),
                            @ApiResponse(code = 404, message = "The microservice API key does not exist.") })
    public MicroserviceAPIKey modifyMicroserviceAPIKey(@Context final HttpServletRequest request,
                                                       @ApiParam(value = "The ID number of the microservice API key to modify.") @PathParam("microserviceAPIKeyID") final Integer microserviceAPIKeyID,
                                                       @ApiParam(name = "microserviceAPIKey", value = "The settings of the microservice API key to modify.", required = true) final MicroserviceAPIKey microserviceAPIKey) throws Exception;

    /**
     * Deletes the {@link MicroserviceAPIKey} associated with the given microserviceAPIKeyID in the current
     * {@link MicroserviceTenant}.
     * 
     * @param request The {@link HttpServletRequest}.
     * @param microserviceAPIKeyID ID of the {@link MicroserviceAPIKey} to be deleted.
     * 
     * @throws Exception
     */
    @DELETE
    @RequiresT0
    @RequiresMicroservice
    @Path("{microserviceAPIKeyID : \\d+}")
    @RequiresRights("canDeleteApiKeys")
    @ApiOperation(value = "Delete a Microservice API Key", notes = "Delete a microservice API key by ID.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to delete microservice API keys.") })
    public void deleteMicroserviceAPIKey(@Context final HttpServletRequest request,
                                         @ApiParam(value = "The ID number of the microservice API key to delete.") @PathParam("microserviceAPIKeyID") final Integer microserviceAPIKeyID) throws Exception;

    /**
     * Returns the {@link MicroserviceAPIKey} associated with the currently-authenticated {@link MicroserviceAPIKey} in the current
     * {@link MicroserviceTenant}. Authentication must be done via a microservice API secret key.
     * 
     * @param request The {@link HttpServletRequest}.
     * 
     * @return The {@link MicroserviceAPIKeyCurrent} associated with the currently-authenticated {@link MicroserviceAPIKey}.
     * 
     * @throws Exception
     */
    @GET
    @RequiresT0
    @RequiresMicroservice
    @Path("current")
    @ApiOperation(value = "Describe the Current Microservice API Key", notes = "Describe the Microservice API key that is associated with the credentials that are being used to authenticate this call. Authentication must be done via a microservice API secret key.", responseHeaders = { @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class) })
    public MicroserviceAPIKeyCurrent describeCurrentMicroserviceAPIKey(@Context final HttpServletRequest request) throws Exception;
}
