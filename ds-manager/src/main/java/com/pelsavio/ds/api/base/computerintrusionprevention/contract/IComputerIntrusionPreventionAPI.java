/*
 * Declares the REST contract for viewing and changing which intrusion prevention rules are
 * assigned to one computer, all under the "computers" root path and the same assignments sub-path.
 * A GET reads the assignments, while PUT, POST and DELETE change them, and every one of the four
 * operations returns an IntrusionPreventionAssignments object. Each operation receives the raw
 * servlet request through @Context and an optional "overrides" query flag that narrows the
 * returned IDs to those assigned directly to the computer. The three changing operations also
 * demand the canEditHostProperties right through @RequiresRights, while the read does not.
 */
package com.pelsavio.ds.api.base.computerintrusionprevention.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionAssignments;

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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Both request and response bodies are JSON. The implicit api-version header is documented as
 * required on every operation, and the 200 and 403 responses declared here apply to the whole
 * interface, with method-level annotations adding 404 or a narrower 403 message.
 */
@Path("computers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"Computer Intrusion Prevention Rule Assignments & Recommendations"}, authorizations = {@Authorization("DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(
        name = "api-version",
        value = "The version of the api being called.",
        required = true,
        dataType = "string",
        paramType = "header"
)})
@ApiResponses({@ApiResponse(
        code = 200,
        message = "Request is successful."
), @ApiResponse(
        code = 403,
        message = "Not authorized to modify the computer or the requested modification is not permitted."
)})
public interface IComputerIntrusionPreventionAPI {
    // The {computerID : \\d+} template accepts only one or more digits, so a path such as
    // "computers/abc/intrusionprevention/assignments" does not reach this method. Because
    // overrides is a Boolean wrapper rather than a primitive, it arrives as null when the query
    // parameter is omitted, and the implementation has to handle that case.
    @GET
    @Path("{computerID : \\d+}/intrusionprevention/assignments")
    @ApiOperation(
            value = "List Intrusion Prevention Rule IDs",
            notes = "Lists all intrusion prevention rule IDs assigned to a computer.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 403,
            message = "Not authorized to view the computer."
    )})
    IntrusionPreventionAssignments listIntrusionPreventionRuleIDsOnComputer(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer.") Integer computerID, @QueryParam("overrides") @ApiParam("Return only rule IDs assigned directly to the current computer.") Boolean overrides) throws Exception;

    // The RuleIDs parameter carries no JAX-RS annotation, so it is bound from the JSON request
    // body. Its notes describe setting the assigned list, in contrast to the POST below, which is
    // documented as adding to it; both share the same path and differ only in HTTP method.
    @PUT
    @Path("{computerID : \\d+}/intrusionprevention/assignments")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
            value = "Set Intrusion Prevention Rule IDs",
            notes = "Set intrusion prevention rule IDs assigned to a computer.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 404,
            message = "The computer does not exist."
    )})
    IntrusionPreventionAssignments setIntrusionPreventionRuleIDsOnComputer(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer.") Integer computerID, @ApiParam(name = "intrusionPreventionRuleIDs", value = "The ID numbers of the intrusion prevention rules to set.") RuleIDs intrusionPreventionRuleIDs, @QueryParam("overrides") @ApiParam("Return only rule IDs assigned directly to the current computer.") Boolean overrides) throws Exception;

    // It takes the same RuleIDs body and right as the PUT, but the 404 response is documented for
    // a computer ID that does not exist. The response still honours overrides, so a caller may get
    // back only the directly assigned IDs after the add.
    @POST
    @Path("{computerID : \\d+}/intrusionprevention/assignments")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
            value = "Add Intrusion Prevention Rule IDs",
            notes = "Assign intrusion prevention rule IDs to a computer.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 404,
            message = "The computer does not exist."
    )})
    IntrusionPreventionAssignments addIntrusionPreventionRuleIDsToComputer(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer.") Integer computerID, @ApiParam(name = "intrusionPreventionRuleIDs", value = "The ID numbers of the intrusion prevention rules to add.") RuleIDs intrusionPreventionRuleIDs, @QueryParam("overrides") @ApiParam("Return only rule IDs assigned directly to the current computer.") Boolean overrides) throws Exception;

    // Removes exactly one rule per call, and the rule ID comes from the path instead of a body.
    // Both path segments use the digits-only pattern, so for example
    // "computers/12/intrusionprevention/assignments/3456" matches and binds computerID 12 and
    // intrusionPreventionRuleID 3456.
    @DELETE
    @Path("{computerID : \\d+}/intrusionprevention/assignments/{intrusionPreventionRuleID : \\d+}")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
            value = "Remove an Intrusion Prevention Rule ID",
            notes = "Unassign an intrusion prevention rule ID from a computer.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 404,
            message = "The computer does not exist."
    )})
    IntrusionPreventionAssignments removeIntrusionPreventionRuleIDFromComputer(@Context HttpServletRequest request, @PathParam("computerID") @ApiParam("The ID number of the computer.") Integer computerID, @PathParam("intrusionPreventionRuleID") @ApiParam("The ID number of the intrusion prevention rule to delete.") Integer intrusionPreventionRuleID, @QueryParam("overrides") @ApiParam("Return only rule IDs assigned directly to the current computer.") Boolean overrides) throws Exception;
}
