/*
 * Declares the JAX-RS contract for the tenants resource: it lists, searches, creates, describes,
 * modifies and deletes tenants, generates tenant API keys, and reads or changes a tenant's event
 * storage settings. Through the class-level annotations, every operation requires authentication,
 * is declared to consume and produce JSON, documents a required api-version header, and receives
 * the raw HttpServletRequest through @Context. Every method also carries RequiresMultiTenant,
 * RequiresT0 and a RequiresRights check, and the two event-storage-settings methods add
 * RequiresMicroservice. Paths with a tenant ID accept only digits, which keeps the search path
 * apart from the ID paths.
 */
package com.pelsavio.ds.api.base.tenant.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresAuthentication;
import com.pelsavio.ds.api.annotations.RequiresMicroservice;
import com.pelsavio.ds.api.annotations.RequiresMultiTenant;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.annotations.RequiresT0;
import com.pelsavio.ds.api.base.apikey.objects.APIKey;
import com.pelsavio.ds.api.base.storageserver.objects.EventStorageSettings;
import com.pelsavio.ds.api.base.tenant.objects.Tenant;
import com.pelsavio.ds.api.base.tenant.objects.Tenants;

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
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Queries, creates, and modifies tenants.
 */
@Path("tenants")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@RequiresAuthentication
@Api(tags = { "Tenants", "DSM_SWAGGER_DOC_TYPE:T0" }, authorizations = @Authorization("DefaultAuthentication"))
@ApiImplicitParams(
		@ApiImplicitParam(name = "api-version",
				value = "The version of the api being called.",
				dataType = "string", paramType = "header", required = true))
@ApiResponses({
		// These responses are documented for every operation below, and each method lists extra or
		// more specific codes, such as 404, in its own ApiResponses.
		@ApiResponse(code = 200, message = "Request is successful."),
		@ApiResponse(code = 403,
				message = "Not authorized to view tenants."),
})
public interface ITenantAPI {

	// GET on the bare tenants path, taking only the request, so unlike searchTenants it accepts no
	// filter.
	@GET
	@RequiresMultiTenant
	@RequiresT0
	@RequiresRights("canViewTenants")
	@ApiOperation(value = "List Tenants",
			notes = "Lists all tenants.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	public Tenants listTenants(@Context HttpServletRequest request) throws Exception;

	// POST to tenants/search. The literal segment search cannot match the digit-only tenantID
	// pattern, so this never collides with modifyTenant's POST on tenants/{id}. The SearchFilter
	// parameter carries no JAX-RS annotation, so it is bound from the JSON body, and Swagger does
	// not mark it as required.
	@POST
	@Path("search")
	@RequiresMultiTenant
	@RequiresT0
	@RequiresRights("canViewTenants")
	@ApiOperation(value = "Search Tenants",
			notes = "Search for tenants using optional filters.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	public Tenants searchTenants(@Context HttpServletRequest request,
			@ApiParam(name = "searchFilter",
			value = "A collection of options used to filter the search results.") SearchFilter searchFilter);

	// POST on the bare tenants path builds a tenant from the required JSON body. Each query flag
	// falls back to its DefaultValue when absent, so POST /tenants?asynchronous=true keeps
	// bypassTenantCache false and confirmationRequired true. A value that is present is parsed as
	// a Boolean from its string, so anything other than true in any letter case, such as yes,
	// becomes false.
	@POST
	@RequiresMultiTenant
	@RequiresT0
	@RequiresRights("canCreateTenants")
	@ApiOperation(value = "Create a Tenant",
			notes = "Create a new tenant.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	@ApiResponses(value = {
			@ApiResponse(code = 403,
					message = "Not authorized to create tenants.")
	})
	public Tenant createTenant(@Context HttpServletRequest request,
			@ApiParam(name = "tenant",
			value = "The settings of the new tenant.",
			required = true) Tenant tenant,
			@ApiParam(value = "Indicates whether to bypass the tenant cache or not. "
					+ "Default value is false.")
			@DefaultValue("false")
			@QueryParam("bypassTenantCache") Boolean bypassTenantCache,
			@ApiParam(value = "Indicates whether a confirmation email is required or not. "
					+ "Default value is true.")
			@DefaultValue("true")
			@QueryParam("confirmationRequired") Boolean confirmationRequired,
			@ApiParam(value = "Indicates whether it's an asynchronous call. Default value is false.")
			@DefaultValue("false")
			@QueryParam("asynchronous") Boolean asynchronous) throws Exception;

	// GET tenants/{tenantID}. Because of the digit-only pattern, tenants/abc or tenants/-5 match
	// no method here. A digit string too large for Integer, such as 9999999999, matches the
	// pattern but fails conversion, which JAX-RS reports as 404.
	@GET
	@RequiresMultiTenant
	@RequiresT0
	@Path("{tenantID : \\d+}")
	@RequiresRights("canViewTenants")
	@ApiOperation(value = "Describe a Tenant",
			notes = "Describe a tenant by ID.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	@ApiResponses(value = { @ApiResponse(code = 404,
			message = "The tenant does not exist."), })
	public Tenant describeTenant(@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the tenant to describe.") @PathParam("tenantID") Integer tenantID) throws Exception;

	// The same POST verb on the bare path is createTenant, so the digit segment is what selects
	// modification. Two rights are named in RequiresRights: canEditTenantSettings and
	// canEditTenantGeneralProperties.
	@POST
	@RequiresMultiTenant
	@RequiresT0
	@Path("{tenantID : \\d+}")
	@RequiresRights({ "canEditTenantSettings", "canEditTenantGeneralProperties" })
	@ApiOperation(value = "Modify a Tenant",
			notes = "Modify a tenant by ID. Any unset elements will be left unchanged.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	@ApiResponses(value = {
			@ApiResponse(code = 403,
					message = "Not authorized to modify tenants or the requested modification is not permitted."),
			@ApiResponse(code = 404,
					message = "The tenant does not exist or is not visible.") })
	public Tenant modifyTenant(@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the tenant to modify.") @PathParam("tenantID") Integer tenantID,
			@ApiParam(name = "tenant",
			value = "The settings of the tenant to modify.",
			required = true) Tenant tenant) throws Exception;

	// Returns void, so a successful delete has no entity body, which JAX-RS answers with 204 No
	// Content.
	@DELETE
	@RequiresMultiTenant
	@RequiresT0
	@Path("{tenantID : \\d+}")
	@RequiresRights("canDeleteTenants")
	@ApiOperation(value = "Delete a Tenant",
			notes = "Delete a tenant by ID.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	@ApiResponses(value = {
			@ApiResponse(code = 403,
					message = "Not authorized to delete tenants.") })
	public void deleteTenant(@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the tenant to delete.") @PathParam("tenantID") Integer tenantID) throws Exception;

	// POST tenants/{tenantID}/apikeys builds a key for that tenant from the required APIKey body
	// and returns it. The extra apikeys segment keeps it apart from modifyTenant's POST on the
	// bare ID path. Both canCreateNewApiKeys and canManageTenantAPIKeys are named in
	// RequiresRights.
	@POST
	@Path("{tenantID : \\d+}/apikeys")
	@RequiresMultiTenant
	@RequiresT0
	@RequiresRights({ "canCreateNewApiKeys", "canManageTenantAPIKeys" })
	@ApiOperation(value = "Generate an API Key for the Tenant",
			notes = "Generate a new API key for a tenant from the primary account. This key will be expired after 6 hours if no expiryDate set.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	@ApiResponses(value = {
		@ApiResponse(code = 403,
				message = "Not authorized to generate API secret keys."),
		@ApiResponse(code = 404,
				message = "The API key does not exist."),
	})
	public APIKey generateTenantApiSecretKey(
			@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the tenant the key is being generated for.") @PathParam("tenantID") Integer tenantID,
			@ApiParam(value = "The settings of the new API key.",
			name = "apiKey",
			required = true) APIKey apiKey
			) throws Exception;

	// GET tenants/{tenantID}/eventstoragesettings requires RequiresMicroservice on top of the
	// tenant checks. Its tags name the MICROSERVICE document type, the same type used by the
	// EventsStorageServer models.
	@GET
	@RequiresMultiTenant
	@RequiresT0
	@RequiresMicroservice
	@Path("{tenantID : \\d+}/eventstoragesettings")
	@RequiresRights("canViewTenants")
	@ApiOperation(value = "Describe a Tenant's Event Storage Settings",
			tags = { "Tenants", "DSM_SWAGGER_DOC_TYPE:MICROSERVICE" },
			notes = "Describe a Tenant's Event Storage Settings.",
			responseHeaders = {
					@ResponseHeader(
							name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	@ApiResponses(value = { @ApiResponse(code = 404,
			message = "The tenant does not exist."), })
	public EventStorageSettings describeTenantEventStorageSettings(@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the tenant to view.") @PathParam("tenantID") Integer tenantID) throws Exception;

	// POST to the same eventstoragesettings path applies the required body to the tenant and
	// returns an EventStorageSettings result. It requires canEditTenantSettings, one of the two
	// rights named on modifyTenant, and shares the describe call's RequiresMicroservice gating and
	// MICROSERVICE tags.
	@POST
	@RequiresMultiTenant
	@RequiresT0
	@RequiresMicroservice
	@Path("{tenantID : \\d+}/eventstoragesettings")
	@RequiresRights("canEditTenantSettings")
	@ApiOperation(value = "Modify a Tenant's Event Storage Settings",
			tags = { "Tenants", "DSM_SWAGGER_DOC_TYPE:MICROSERVICE" },
			notes = "Modify a Tenant's Event Storage Settings. "
					+ "Any unset elements will be left unchanged. "
					+ "Event types can not be modified and will be ignored."
	)
	@ApiResponses(value = { @ApiResponse(code = 404,
			message = "The tenant does not exist."), })
	public EventStorageSettings modifyTenantEventStorageSettings(
			@Context HttpServletRequest request,
			@ApiParam(value = "The ID number of the tenant to modify.") @PathParam("tenantID") Integer tenantID,
			@ApiParam(value = "The event storage settings to change for that tenant",
			name = "eventStorageSettings",
			required = true) EventStorageSettings eventStorageSettings) throws Exception;
}
