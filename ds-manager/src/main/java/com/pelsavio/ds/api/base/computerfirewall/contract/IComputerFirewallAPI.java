/*
 * Declares the JAX-RS REST contract for reading and changing which firewall rule IDs are assigned
 * to a computer, with Swagger annotations that document each call. All four operations live under
 * computers/{computerID}/firewall/assignments: GET lists the IDs, PUT sets them, POST adds to
 * them, and DELETE on a sub-path removes one. Each operation returns a FirewallAssignments body
 * and takes an optional overrides query flag. The three operations that change assignments require
 * the canEditHostProperties right; listing does not.
 */
package com.pelsavio.ds.api.base.computerfirewall.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.common.ruleid.RuleIDs;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallAssignments;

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

/**
 * Every method path is relative to this root, and the type-level Produces and Consumes make JSON
 * the only media type these methods accept and return.
 */
@Path("computers")
@Produces({ "application/json" })
@Consumes({ "application/json" })
@Api(
    tags = {"Computer Firewall Rule Assignments"},
    authorizations = { @Authorization(value = "DefaultAuthentication") }
)
@ApiImplicitParams({
    // Declared at type level so the generated docs show this header as required on every
    // operation; it is not a method parameter, so it reaches the code only through the injected
    // HttpServletRequest.
    @ApiImplicitParam(
            name = "api-version",
            value = "The version of the api being called.",
            dataType = "string",
            paramType = "header",
            required = true)
})
@ApiResponses({
    // These responses are documented for all four operations; each method's own ApiResponses adds
    // a code or restates 403 with narrower wording.
    @ApiResponse(
        code = 200,
        message = "Request is successful."
    ),
    @ApiResponse(
        code = 403,
        message = "Not authorized to modify the computer or the requested modification is not permitted."
    )
})
public interface IComputerFirewallAPI {

    // The \\d+ pattern lets only all-digit computer IDs match this route, though an ID too large
    // for Integer still matches the pattern. The overrides flag is a boxed Boolean, so JAX-RS
    // passes null when the query parameter is omitted, and callers must handle that as well as
    // true and false.
    @GET @Path("{computerID : \\d+}/firewall/assignments")
    @ApiOperation(
        value = "List Firewall Rule IDs",
        notes = "Lists all firewall rule IDs assigned to a computer.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        @ApiResponse(
            code = 403,
            message = "Not authorized to view the computer."
        )
    })
    public FirewallAssignments listFirewallRuleIDsOnComputer(@Context HttpServletRequest pRequest,
            @ApiParam(value = "The ID number of the computer.")
            @PathParam("computerID") Integer pComputerID,
            @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
            @QueryParam("overrides") Boolean pIsOverrides
            ) throws Exception;

    // Per its notes, PUT sets the whole assigned list from pRuleIDs, whereas POST only adds to it.
    // The unannotated RuleIDs parameter is bound by JAX-RS to the JSON request body, and unlike
    // POST its ApiParam omits required=true, so the docs show the body as optional.
    @PUT @Path("{computerID : \\d+}/firewall/assignments")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
        value = "Set Firewall Rule IDs",
        notes = "Set firewall rule IDs assigned to a computer.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        // 404 is documented for a computer ID that matches the pattern but names no existing
        // computer.
        @ApiResponse(
            code = 404,
            message = "The computer does not exist."
        )
    })
    public FirewallAssignments setFirewallRuleIDsOnComputer(@Context HttpServletRequest pRequest,
            @ApiParam(value = "The ID number of the computer.")
            @PathParam("computerID") Integer pComputerID,
            @ApiParam(name = "firewallRuleIDs", value = "The ID numbers of the firewall rules to set.")
            RuleIDs pRuleIDs,
            @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
            @QueryParam("overrides") Boolean pIsOverrides
            ) throws Exception;

    // Same path and parameters as the PUT; only the HTTP method tells the two apart, so changing
    // either path changes both routes.
    @POST @Path("{computerID : \\d+}/firewall/assignments")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
        value = "Add Firewall Rule IDs",
        notes = "Assign firewall rule IDs to a computer.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        @ApiResponse(
            code = 404,
            message = "The computer does not exist."
        )
    })
    public FirewallAssignments addFirewallRuleIDsToComputer(@Context HttpServletRequest pRequest,
            @ApiParam(value = "The ID number of the computer.")
            @PathParam("computerID") Integer pComputerID,
            @ApiParam(name = "firewallRuleIDs", value = "The ID numbers of the firewall rules to add.", required=true)
            RuleIDs pRuleIDs,
            @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
            @QueryParam("overrides") Boolean pIsOverrides
            ) throws Exception;

    // The rule ID is a second digits-only path segment, so each call names exactly one rule;
    // removing several takes repeated calls or a PUT with the reduced list.
    @DELETE @Path("{computerID : \\d+}/firewall/assignments/{firewallRuleID : \\d+}")
    @RequiresRights({"canEditHostProperties"})
    @ApiOperation(
        value = "Remove a Firewall Rule ID",
        notes = "Unassign a firewall rule ID from a computer.",
        responseHeaders = {
            @ResponseHeader(
                name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class
            )
        }
    )
    @ApiResponses({
        @ApiResponse(
            code = 404,
            message = "The computer does not exist."
        )
    })
    public FirewallAssignments removeFirewallRuleIDFromComputer(@Context HttpServletRequest pRequest,
            @ApiParam(value = "The ID number of the computer.")
            @PathParam("computerID") Integer pComputerID,
            @ApiParam(value = "The ID number of the firewall rule to delete.")
            @PathParam("firewallRuleID") Integer pFirewallRuleID,
            @ApiParam(value = "Return only rule IDs assigned directly to the current computer.")
            @QueryParam("overrides") Boolean pIsOverrides
            ) throws Exception;
}
