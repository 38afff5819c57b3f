/*
 * Declares the JAX-RS contract for the policies resource: annotations on this interface bind each
 * method to an HTTP verb and a path under "policies", fix JSON as the format of request and
 * response bodies, and give Swagger its documentation text. Implementations supply the behaviour;
 * the container injects the servlet request through @Context, takes a method's one unannotated
 * parameter from the request body, and fills path and query parameters from the URL. Policy routes
 * take a numeric ID, while default-setting routes sit under the literal segment "default". Every
 * method that changes state carries @RequiresRights, while the reads and the search do not.
 */
package com.pelsavio.ds.api.base.policy.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.policy.objects.Policies;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.setting.objects.DefaultPolicySettings;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * API for managing policies, their settings and the default policy settings.
 */
@Path("policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Policies", authorizations = @Authorization("DefaultAuthentication"))
@ApiImplicitParams({
        // This header shows up in the generated docs as required for every operation, but
        // ApiImplicitParam only describes it; nothing in these annotations makes JAX-RS reject a
        // request that lacks it.
        @ApiImplicitParam(name = "api-version",
                value = "The version of the api being called.",
                dataType = "string",
                paramType = "header",
                required = true)
})
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view policies.")
})
public interface IPolicyAPI {

    /*
     * List policies
     */
    @GET
    @ApiOperation(value = "List Policies", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Lists all policies.")
    public Policies listPolicies(@Context HttpServletRequest request,
                                 @ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

    // Search is a POST so the SearchFilter can travel in the body; the literal "search" segment
    // cannot clash with the ID routes because those match digits only. The overrides flag is a
    // Boolean, so leaving it off the URL passes null rather than false.
    @POST
    @Path("search")
    @ApiOperation(value = "Search Policies", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Search for policies using optional filters.")
    public Policies searchPolicies(@Context HttpServletRequest request,
                                   @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter,
                                   @ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

    // Creation shares its verb with search but not its path: a POST to "policies" itself reaches
    // here, and a POST to "policies/search" reaches searchPolicies. The policy parameter has no
    // JAX-RS annotation, which marks it as the JSON request body.
    @POST
    @RequiresRights("canCreateNewSecurityProfiles")
    @ApiOperation(value = "Create a Policy", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Create a new policy.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to create policies.")
    })
    public Policy createPolicy(@Context HttpServletRequest request,
                               @ApiParam(name = "policy", value = "The settings of the new policy.", required = true) Policy policy,
                               @ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

    // The \\d+ pattern limits policyID to one or more digits, which keeps this route apart from
    // "default" and "search": "policies/42" maps here with 42, while "policies/abc" matches no
    // method. A digit string too large for Integer fails parameter conversion, which JAX-RS
    // reports as not found before the method runs.
    @GET
    @Path("{policyID : \\d+}")
    @ApiOperation(value = "Describe a Policy", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Describe a policy by ID.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    public Policy describePolicy(@Context HttpServletRequest request,
                                 @ApiParam(value = "The ID number of the policy to describe.") @PathParam("policyID") Integer policyID,
                                 @ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

    // Modification uses POST on the ID path rather than PUT, and the notes describe a partial
    // update, so the Policy body acts as a patch of the fields it sets, not a full replacement.
    @POST
    @Path("{policyID : \\d+}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(value = "Modify a Policy", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Modify a policy by ID. Any unset elements will be left unchanged.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify policies or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The policy does not exist.")
    })
    public Policy modifyPolicy(@Context HttpServletRequest request,
                               @ApiParam(value = "The ID number of the policy to modify.") @PathParam("policyID") Integer policyID,
                               @ApiParam(name = "policy", value = "The settings of the policy to modify.", required = true) Policy policy,
                               @ApiParam(value = "Show only overrides defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

    // Returning void makes JAX-RS answer a successful call with 204 No Content and no body. The
    // required right is a delete right, separate from the edit right on modify, unlike the setting
    // resets below, which are also DELETEs but return a value.
    @DELETE
    @Path("{policyID : \\d+}")
    @RequiresRights("canDeleteSecurityProfiles")
    @ApiOperation(value = "Delete a Policy", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Delete a policy by ID.")
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to delete policies.")
    })
    public void deletePolicy(@Context HttpServletRequest request,
                             @ApiParam(value = "The ID number of the policy to delete.") @PathParam("policyID") Integer policyID) throws Exception;

    /*
     * policy settings
     */
    @GET
    @Path("{policyID : \\d+}/settings/{name}")
    @ApiOperation(value = "Describe a Policy Setting", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Return the value for a policy setting.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view policy settings."),
            @ApiResponse(code = 404, message = "The policy or the setting does not exist.")
    })
    public SettingValue describePolicySetting(@Context HttpServletRequest request,
                                              @ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
                                              @ApiParam(value = "The name of the policy setting.") @PathParam("name") String name,
                                              @ApiParam(value = "Show the value only if defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

    // The {name} segment uses the default template pattern, which stops at a slash, so a setting
    // name reached through this path can never contain "/". The new value comes in the
    // SettingValue body, and the overrides flag is again null when left out of the URL.
    @POST
    @Path("{policyID : \\d+}/settings/{name}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(value = "Modify a Policy Setting", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Modify the value for a policy setting.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify policies or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The policy or the setting does not exist.")
    })
    public SettingValue modifyPolicySetting(@Context HttpServletRequest request,
                                            @ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
                                            @ApiParam(value = "The name of the policy setting.") @PathParam("name") String name,
                                            @ApiParam(name = "value", value = "The new value for the policy setting.", required = true) SettingValue value,
                                            @ApiParam(value = "Show the value only if defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;

    // Reset is a DELETE on the same path as the setting's GET and POST, so the verb alone picks
    // the operation; unlike deletePolicy it returns a SettingValue, so the response carries a
    // body.
    @DELETE
    @Path("{policyID : \\d+}/settings/{name}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(value = "Reset a Policy Setting", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Reset the value for a policy setting.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify policies or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The policy or the setting does not exist.")
    })
    public SettingValue resetPolicySetting(@Context HttpServletRequest request,
                                           @ApiParam(value = "The ID number of the policy.") @PathParam("policyID") Integer policyID,
                                           @ApiParam(value = "The name of the policy setting.") @PathParam("name") String name,
                                           @ApiParam(value = "Show the value only if defined for the current policy.") @QueryParam("overrides") Boolean overrides) throws Exception;


    /*
     * Default policy settings
     */
    @GET
    @Path("default")
    @ApiOperation(value = "List Default Settings", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Lists all default policy settings.")
    public DefaultPolicySettings listDefaultSettings(@Context HttpServletRequest request) throws Exception;

    // A POST on "default" carries a whole DefaultPolicySettings object as a partial update,
    // whereas the routes under "default/settings/{name}" change one setting at a time; a GET on
    // "default" is the matching read.
    @POST
    @Path("default")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(value = "Modify Default Settings", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Modify the default policy settings. Any unset elements will be left unchanged.")
    public DefaultPolicySettings modifyDefaultSettings(@Context HttpServletRequest request,
                                                       @ApiParam(name = "defaultPolicySettings", value = "The default policy settings to modify.", required = true) DefaultPolicySettings defaultPolicySettings) throws Exception;

    // These routes mirror the per-policy setting routes with "default" in place of an ID, and the
    // digit-only ID pattern keeps "default" from ever being read as a policyID. They take no
    // overrides flag.
    @GET
    @Path("default/settings/{name}")
    @ApiOperation(value = "Describe a Default Policy Setting", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Return the value for a default policy setting.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view settings."),
            @ApiResponse(code = 404, message = "The default policy setting does not exist.")
    })
    public SettingValue describeDefaultSetting(@Context HttpServletRequest request,
                                               @ApiParam(value = "The name of the default policy setting.") @PathParam("name") String name) throws Exception;

    // The same name rule applies as for per-policy settings: the default {name} pattern stops at a
    // slash.
    @POST
    @Path("default/settings/{name}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(value = "Modify a Default Policy Setting", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Modify the value for a default policy setting.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify policies or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The default policy setting does not exist.")
    })
    public SettingValue modifyDefaultSetting(@Context HttpServletRequest request,
                                             @ApiParam(value = "The name of the setting.") @PathParam("name") String name,
                                             @ApiParam(name = "value", value = "The new value for the default policy setting.", required = true) SettingValue value) throws Exception;

    // Takes no body, yet like the per-policy reset it answers with a SettingValue rather than an
    // empty response.
    @DELETE
    @Path("default/settings/{name}")
    @RequiresRights("canEditSecurityProfileProperties")
    @ApiOperation(value = "Reset a Default Policy Setting", responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    }, notes = "Reset the value for a default policy setting.")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify policies or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The default policy setting does not exist.")
    })
    public SettingValue resetDefaultSetting(@Context HttpServletRequest request,
                                            @ApiParam(value = "The name of the default policy setting.") @PathParam("name") String name) throws Exception;



}
