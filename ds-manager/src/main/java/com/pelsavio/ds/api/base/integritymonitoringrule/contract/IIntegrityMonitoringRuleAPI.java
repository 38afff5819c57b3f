/*
 * Declares the JAX-RS REST contract for integrity monitoring rules under the path
 * integritymonitoringrules, with JSON in and out, and documents it for Swagger. It covers listing,
 * filtered search, create, describe, modify and delete of a single rule. Create, modify and delete
 * are marked with RequiresRights naming the permission each needs, while list, search and describe
 * carry no such mark. Every method takes the servlet request injected through @Context and may
 * throw Exception.
 */
package com.pelsavio.ds.api.base.integritymonitoringrule.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRule;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRules;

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
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("integritymonitoringrules")
@Produces("application/json")
@Consumes("application/json")
@Api(tags = { "Integrity Monitoring Rules" }, authorizations = { @Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
	// Declared at interface level, so the required api-version header is documented for every
	// operation below.
	@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
})
@ApiResponses({
	// These 200 and 403 responses apply to every operation; the per-method ApiResponses blocks add
	// to them rather than replace them.
	@ApiResponse(code = HttpServletResponse.SC_OK, message = "Request is successful."),
	@ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to view integrity monitorings.") 
})

public interface IIntegrityMonitoringRuleAPI {
	// GET on the bare path returns every rule with no filtering; use the search operation to
	// narrow results.
	@GET
	@ApiOperation(value = "List Integrity Monitoring Rules",
		notes = "Lists all integrity monitoring rules.",
		responseHeaders = {
				@ResponseHeader(name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
		}
	)
	IntegrityMonitoringRules listIntegrityMonitoringRules(@Context HttpServletRequest httpRequest) throws Exception;
	
	// Uses POST so the SearchFilter can travel as a JSON body. The literal segment "search" never
	// matches the digits-only ID pattern, so POST /integritymonitoringrules/search cannot be
	// confused with modify on POST /integritymonitoringrules/42.
	@POST
	@Path("search")
	@ApiOperation(value = "Search Integrity Monitoring Rules",
			notes = "Search for integrity monitoring rules using optional filters.",
			responseHeaders = {
					@ResponseHeader(name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
				
	)
	IntegrityMonitoringRules searchIntegrityMonitoringRules(@Context HttpServletRequest httpRequest, @ApiParam(name = "searchFilter", value="A collection of options used to filter the search results.") final SearchFilter filter) throws Exception;

	// Shares the bare path with list and is told apart only by the HTTP method, POST here against
	// GET there.
	@RequiresRights("com.pelsavio.ds.integrity:canCreateNewIntegrityRules")
	@POST
	@ApiOperation(value = "Create an Integrity Monitoring Rule",
		notes = "Create a new integrity monitoring rule.",
		responseHeaders = {
				@ResponseHeader(name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
		}
	)
	IntegrityMonitoringRule createIntegrityMonitoringRule(@Context HttpServletRequest httpRequest, @ApiParam(name = "integrityMonitoringRule", value="The settings of the new integrity monitoring rule.") final IntegrityMonitoringRule integrityMonitoringRule) throws Exception;

	// The \\d+ pattern restricts the path segment to digits: /integritymonitoringrules/42 binds 42
	// to integrityMonitoringRuleID, while /integritymonitoringrules/abc matches no operation here.
	@GET
	@Path("{integrityMonitoringRuleID: \\d+}")
	@ApiOperation(value = "Describe an Integrity Monitoring Rule", 
			notes = "Describe an integrity monitoring rule by ID.",
			responseHeaders = {
					@ResponseHeader(name = "X-DSM-Version",
							description = "Version of the DSM which responded to the API call.",
							response = String.class
					)
			}
	)
	@ApiResponses({
		// Adds a 404 to the interface-level responses for an ID that names no rule.
		@ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "The integrity monitoring rule does not exist.") 
	})
	IntegrityMonitoringRule describeIntegrityMonitoringRule(@Context HttpServletRequest httpRequest, @ApiParam(value = "The ID number of the integrity monitoring rule to describe.") @PathParam("integrityMonitoringRuleID") final Integer integrityMonitoringRuleID) throws Exception;
	
	// Uses POST on the ID path rather than PUT, and per its notes acts as a partial update in
	// which fields left unset in the body keep their current values.
	@RequiresRights("com.pelsavio.ds.integrity:canEditIntegrityRuleProperties")
	@POST
	@Path("{integrityMonitoringRuleID: \\d+}")
	@ApiOperation(value = "Modify an Integrity Monitoring Rule",
		notes = "Modify an integrity monitoring rule by ID. Any unset elements will be left unchanged.",
		responseHeaders = {
				@ResponseHeader(name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
		})
	@ApiResponses({
		// A 403 here covers both a caller without the edit right and a change that is not
		// permitted for this rule.
		@ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to modify integrity monitoring rule or the requested modification is not permitted."),
		@ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "The integrity monitoring rule does not exist.")
	})
	IntegrityMonitoringRule modifyIntegrityMonitoringRule(@Context HttpServletRequest httpRequest, @ApiParam(value = "The ID number of the integrity monitoring rule to modify.") @PathParam("integrityMonitoringRuleID") final Integer integrityMonitoringRuleID, @ApiParam(name = "integrityMonitoringRule", value = "The settings of the integrity monitoring rule to modify.", required = true) final IntegrityMonitoringRule integrityMonitoringRule) throws Exception;
	
	// Returns void, so a successful DELETE sends back no rule body, and the caller needs the
	// delete right named here.
	@RequiresRights("com.pelsavio.ds.integrity:canDeleteIntegrityRules")
	@DELETE
	@Path("{integrityMonitoringRuleID: \\d+}")
	@ApiOperation(value = "Delete an Integrity Monitoring Rule", 
		notes = "Delete an integrity monitoring rule by ID.",
		responseHeaders = {
				@ResponseHeader(name = "X-DSM-Version",
						description = "Version of the DSM which responded to the API call.",
						response = String.class
				)
		})
	@ApiResponses({
		@ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Not authorized to delete integrity monitoring rules.") })
	void deleteIntegrityMonitoringRule(@Context HttpServletRequest httpRequest, @ApiParam(value = "The ID number of the integrity monitoring rule to delete.") @PathParam("integrityMonitoringRuleID") final Integer integrityMonitoringRuleID) throws Exception;

}
