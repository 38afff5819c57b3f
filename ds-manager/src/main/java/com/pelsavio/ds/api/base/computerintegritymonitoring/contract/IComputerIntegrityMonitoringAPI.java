/*
 * Declares the REST contract for managing which integrity monitoring rule IDs are assigned to one
 * computer, as a JAX-RS resource interface that an implementing class must provide. Four
 * operations share the assignments path under a numeric computer ID: read the current set, replace
 * it, add to it, and remove a single rule ID. Every operation returns an
 * IntegrityMonitoringAssignments so callers see the resulting state after each change. The same
 * optional overrides query flag is accepted everywhere and passed to the implementation unchanged.
 */
package com.pelsavio.ds.api.base.computerintegritymonitoring.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringAssignments;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.ResponseHeader;

import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Paths are relative to "computers", and both request and response bodies are JSON. The Swagger
 * annotations below only document the API; the implicit api-version header is listed as required
 * in the generated spec, but nothing in this interface checks it.
 */
@Path("computers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Computer Integrity Monitoring Rule Assignments & Recommendations",
        authorizations = {@Authorization("DefaultAuthentication")})
@ApiImplicitParams(
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
)
@ApiResponses({
    // The HttpURLConnection constants are compile-time ints, which is why they can be used
    // directly as annotation values here (200 and 403).
    @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Request is successful."),
    @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Not authorized to modify the computer or the requested modification is not permitted.")
})
public interface IComputerIntegrityMonitoringAPI {

    // The regex in the path template makes the route match only digit-only computer IDs, so a
    // request such as computers/abc/... does not reach this method. Because overrides is a boxed
    // Boolean with no default, it arrives as null when the query parameter is omitted, and
    // implementations must handle that case.
    @GET
    @Path("{computerID : \\d+}/integritymonitoring/assignments")
    @ApiOperation(value = "List Assigned Integrity Monitoring Rule IDs",
            notes = "Lists all integrity monitoring rule IDs assigned to a computer.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class)
            }
    )
    @ApiResponses({
        // This read-only operation documents its own 403 meaning, since the class-level 403 text
        // describes a forbidden modification.
        @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Not authorized to view the computer.")
    })
    public IntegrityMonitoringAssignments listIntegrityMonitoringRuleIDsOnComputer(@Context HttpServletRequest request,
                                         @ApiParam(value = "The ID number of the computer.")
                                         @PathParam("computerID") Integer computerID,
                                         @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
                                         @QueryParam("overrides") Boolean overrides) throws Exception;

    // Unlike the GET, this method and the other two mutating operations carry the
    // canEditHostProperties right. The RuleIDs parameter has no JAX-RS annotation, so it is bound
    // from the JSON request body; @ApiParam only names it in the docs.
    @PUT
    @Path("{computerID : \\d+}/integritymonitoring/assignments")
    @RequiresRights("canEditHostProperties")
    @ApiOperation(value = "Set Integrity Monitoring Rule IDs",
            notes = "Set integrity monitoring rule IDs assigned to a computer.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class)
            })
    @ApiResponses({
            // A 404 is documented for the mutating operations when the computer ID matches the
            // digit pattern but no such computer exists.
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "The computer does not exist.")
    })
    public IntegrityMonitoringAssignments setIntegrityMonitoringRuleIDsOnComputer(@Context HttpServletRequest request,
                                                       @ApiParam(value = "The ID number of the computer.")
                                                       @PathParam("computerID") Integer computerID,
                                                       @ApiParam(name = "integrityMonitoringRuleIDs", value = "The ID numbers of the integrity monitoring rules to set.")
                                                       RuleIDs integrityMonitoringRuleIDs,
                                                       @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
                                                       @QueryParam("overrides") Boolean overrides) throws Exception;

    // Shares the path and parameter shape of the PUT operation and differs only in HTTP method.
    // Clients choose between replacing the assignment set (PUT) and adding to it (POST) by verb
    // alone, so the two must not be swapped in an implementation.
    @POST
    @Path("{computerID : \\d+}/integritymonitoring/assignments")
    @RequiresRights("canEditHostProperties")
    @ApiOperation(value = "Add Integrity Monitoring Rule IDs",
            notes = "Assign integrity monitoring rule IDs to a computer.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class)
            })
    @ApiResponses({
            // Same 404 case as the other mutating operations: the route matched, but the numeric
            // computer ID refers to no computer.
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "The computer does not exist.")
    })
    public IntegrityMonitoringAssignments addIntegrityMonitoringRuleIDsToComputer(@Context HttpServletRequest request,
                                                        @ApiParam(value = "The ID number of the computer.")
                                                       @PathParam("computerID") Integer computerID,
                                                        @ApiParam(name = "integrityMonitoringRuleIDs", value = "The ID numbers of the integrity monitoring rules to add.")
                                                       RuleIDs integrityMonitoringRuleIDs,
                                                       @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
                                                       @QueryParam("overrides") Boolean overrides) throws Exception;

    // Both path segments are restricted to digits, so a non-numeric rule ID fails to match the
    // route rather than reaching the method. This operation takes no request body, and the single
    // rule to unassign comes only from the path.
    @DELETE
    @Path("{computerID : \\d+}/integritymonitoring/assignments/{integrityMonitoringRuleID : \\d+}")
    @RequiresRights("canEditHostProperties")
    @ApiOperation(value = "Remove an Integrity Monitoring Rule ID",
            notes = "Unassign an integrity monitoring rule ID from a computer.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class)
            })
    @ApiResponses({
            // Only a missing computer is documented as 404 here; the response for a rule ID that
            // is not currently assigned is left to the implementation.
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "The computer does not exist.")
    })
    public IntegrityMonitoringAssignments removeIntegrityMonitoringRuleIDFromComputer(@Context HttpServletRequest request,
                                                            @ApiParam(value = "The ID number of the computer.")
                                                           @PathParam("computerID") Integer computerID,
                                                           @ApiParam(value = "The ID number of the integrity monitoring rule to delete.")
                                                           @PathParam("integrityMonitoringRuleID") Integer integrityMonitoringRuleID,
                                                           @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
                                                           @QueryParam("overrides") Boolean overrides) throws Exception;
}
