/*
 * Declares the JAX-RS contract for the REST resources under "computers" that list, describe,
 * modify and reset the integrity monitoring rules of a single computer, with Swagger annotations
 * documenting each operation. All four methods share the same shape: the servlet request is
 * injected through @Context, the computer ID comes from the path, and an optional "overrides"
 * query flag switches the view to computer-level overrides. Bodies and responses are JSON in both
 * directions because of the type-level @Produces and @Consumes. Only the two writing operations,
 * modify and reset, carry a RequiresRights annotation, which names the "canEditHostProperties"
 * right.
 */
package com.pelsavio.ds.api.base.computerintegritymonitoringrule.contract;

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
 * The api-version implicit parameter only documents a required header for every operation in the
 * generated Swagger description; no method in this interface reads that header.
 */
@Api(tags = "Computer Integrity Monitoring Rule Details", authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
        @ApiImplicitParam(
                name = "api-version",
                value = "The version of the api being called.",
                dataType = "string",
                paramType = "header",
                required = true)
})
@Path("computers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiResponses({
        // These type-level responses are shared by every operation; each method's own 403 entry
        // replaces the generic wording with one specific to reading or modifying.
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted.")
})
public interface IComputerIntegrityMonitoringRuleAPI {
    // The "\\d+" template only lets digit-only IDs match, so a path such as
    // computers/abc/integritymonitoring/rules reaches no method here. A digit string too large for
    // Integer, such as 99999999999, matches the template but fails conversion, which JAX-RS
    // reports as 404. Because overrides is a boxed Boolean with no default, it is null when the
    // query parameter is absent.
    @GET
    @Path("{computerID : \\d+}/integritymonitoring/rules")
    @ApiOperation(value = "List integrity monitoring rules", notes = "Lists all integrity monitoring rules assigned to a computer.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to view the computer."),
            @ApiResponse(code = 404, message = "The computer does not exist.")
    })
    public IntegrityMonitoringRules listIntegrityMonitoringRulesOnComputer(@Context HttpServletRequest request,
                                                                           @PathParam("computerID") @ApiParam(value = "The ID number of the computer.") Integer computerID,
                                                                           @QueryParam("overrides") @ApiParam(value = "Show only rules assigned to the current computer.") Boolean overrides
    ) throws Exception;

    // Describe, modify and reset share this exact path template, so JAX-RS selects between them by
    // HTTP method alone: GET, POST or DELETE.
    @GET
    @Path("{computerID : \\d+}/integritymonitoring/rules/{integrityMonitoringRuleID : \\d+}")
    @ApiOperation(value = "Describe an integrity monitoring rule", notes = "Describe an integrity monitoring rule including computer-level overrides.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to view the computer."),
            @ApiResponse(code = 404, message = "The computer or integrity monitoring rule does not exist.")
    })
    public IntegrityMonitoringRule describeIntegrityMonitoringRuleOnComputer(@Context HttpServletRequest request,
                                                                             @PathParam("computerID") @ApiParam(value = "The ID number of the computer.") Integer computerID,
                                                                             @PathParam("integrityMonitoringRuleID") @ApiParam(value = "The ID number of the integrity monitoring rule.") Integer integrityMonitoringRuleID,
                                                                             @QueryParam("overrides") @ApiParam(value = "Show only overrides defined for the current computer.") Boolean overrides
    ) throws Exception;

    // The IntegrityMonitoringRule parameter has no JAX-RS annotation, so it is the entity
    // parameter, filled by deserializing the JSON request body. A method may have only one such
    // parameter. Per the notes, fields left unset in that body keep their current values rather
    // than being cleared.
    @POST
    @Path("{computerID : \\d+}/integritymonitoring/rules/{integrityMonitoringRuleID : \\d+}")
    @ApiOperation(value = "Modify an integrity monitoring rule", notes = "Modify an integrity monitoring rule assigned to a computer. Any unset elements will be left unchanged.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({
            // The 403 here also covers a modification that is refused even though the caller may
            // edit the computer.
            @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The computer or integrity monitoring rule does not exist.")
    })
    @RequiresRights(value = "canEditHostProperties")
    public IntegrityMonitoringRule modifyIntegrityMonitoringRuleOnComputer(@Context HttpServletRequest request,
                                                                           @PathParam("computerID") @ApiParam(value = "The ID number of the computer.") Integer computerID,
                                                                           @PathParam("integrityMonitoringRuleID") @ApiParam(value = "The ID number of the integrity monitoring rule to modify.") Integer integrityMonitoringRuleID,
                                                                           @ApiParam(name = "integrityMonitoringRule", value = "The settings of the integrity monitoring rule to modify.", required = true) IntegrityMonitoringRule integrityMonitoringRule,
                                                                           @QueryParam("overrides") @ApiParam(value = "Show only overrides defined for the current computer.") Boolean overrides
    ) throws Exception;

    // Reset returns the rule after its overrides are removed instead of an empty response, and it
    // accepts the same "overrides" flag as the read operations to shape that returned rule.
    @DELETE
    @Path("{computerID : \\d+}/integritymonitoring/rules/{integrityMonitoringRuleID : \\d+}")
    @ApiOperation(value = "Reset integrity monitoring rule overrides", notes = "Remove all overrides for an integrity monitoring rule from a computer.",
            responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses({
            // Unlike describe and modify, the documented 404 names only a missing computer, not a
            // missing rule.
            @ApiResponse(code = 403, message = "Not authorized to modify the computer."),
            @ApiResponse(code = 404, message = "The computer does not exist.")
    })
    @RequiresRights(value = "canEditHostProperties")
    public IntegrityMonitoringRule resetIntegrityMonitoringRuleOnComputer(@Context HttpServletRequest request,
                                                                          @PathParam("computerID") @ApiParam(value = "The ID number of the computer.") Integer computerID,
                                                                          @PathParam("integrityMonitoringRuleID") @ApiParam(value = "The ID number of the integrity monitoring rule to reset.") Integer integrityMonitoringRuleID,
                                                                          @QueryParam("overrides") @ApiParam(value = "Show only overrides defined for the current computer.") Boolean overrides
    ) throws Exception;
}
