/*
 * Declares the JAX-RS contract for reading and changing firewall rules as they apply to one
 * computer, all under computers/{computerID}/firewall/rules. Each method gets the servlet request
 * through @Context next to its path and query values. Each returns the FirewallRule or
 * FirewallRules types shared with the base firewall-rule objects. Describe, modify and reset use
 * one path and differ only by HTTP method: GET, POST and DELETE. All four operations take an
 * optional overrides flag that narrows the answer to what is set on that computer alone.
 */
package com.pelsavio.ds.api.base.computerfirewallrule.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRule;
import com.pelsavio.ds.api.base.firewallrule.objects.FirewallRules;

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
 * The Computer Firewall Rule Details API Interface
 *
 */
@Path("computers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"Computer Firewall Rule Details"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
        // Declared once on the interface, this header applies to all four operations, so no method
        // has a parameter for it; only the Swagger description marks it as required.
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
})
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted.")
})
public interface IComputerFirewallRuleAPI {
    // computers/{computerID}/firewall/rules
    @GET
    @Path("{computerID : \\d+}/firewall/rules")
    @ApiOperation(value = "List firewall rules",
            notes = "Lists all firewall rules assigned to a computer.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view the computer."),
            @ApiResponse(code = 404, message = "The computer does not exist.")
    })
    FirewallRules listFirewallRulesOnComputer(
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
            @ApiParam(value = "Show only rules assigned to the current computer.") @QueryParam("overrides") Boolean overrides
    ) throws Exception;

    // computers/{computerID}/firewall/rules/{firewallRuleID}
    @GET
    @Path("{computerID : \\d+}/firewall/rules/{firewallRuleID : \\d+}")
    @ApiOperation(value = "Describe a firewall rule",
            notes = "Describe a firewall rule including computer-level overrides.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to view the computer."),
            @ApiResponse(code = 404, message = "The computer does not exist.")
    })
    FirewallRule describeFirewallRuleOnComputer(
            // No rights required to view a firewall rule that is assigned to a computer
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
            @ApiParam(value = "The ID number of the firewall rule.") @PathParam("firewallRuleID") Integer firewallRuleID,
            @ApiParam(value = "Show only overrides defined for the current computer.") @QueryParam("overrides") Boolean overrides
    ) throws Exception;

    // POST to a specific rule is a partial update: elements the body leaves unset keep their
    // current values. The computerID and firewallRuleID templates accept digits only, so a path
    // such as computers/abc/firewall/rules/5 matches no method here. Modify and reset both name
    // canEditHostProperties through @RequiresRights, while the two GET operations name no right.
    @POST
    @Path("{computerID : \\d+}/firewall/rules/{firewallRuleID : \\d+}")
    @RequiresRights("canEditHostProperties")
    @ApiOperation(value = "Modify a firewall rule",
            notes = "Modify a firewall rule assigned to a computer. Any unset elements will be left unchanged.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify the computer or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The firewall rule does not exist or the computer does not exist.")
    })
    FirewallRule modifyFirewallRuleOnComputer(
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
            @ApiParam(value = "The ID number of the firewall rule to modify.") @PathParam("firewallRuleID") Integer firewallRuleID,
            @ApiParam(name = "firewallRule", value = "The settings of the firewall rule to modify.", required = true) FirewallRule firewallRule,
            @ApiParam(value = "Show only overrides defined for the current computer.") @QueryParam("overrides") Boolean overrides
    ) throws Exception;

    // DELETE does not unassign the rule from the computer; it clears that computer's overrides for
    // the rule and returns the resulting FirewallRule. Because overrides is a Boolean wrapper, an
    // absent query value arrives as null rather than false, here and in the other three methods.
    @DELETE
    @Path("{computerID : \\d+}/firewall/rules/{firewallRuleID : \\d+}")
    @RequiresRights("canEditHostProperties")
    @ApiOperation(value = "Reset firewall rule overrides",
            notes = "Remove all overrides for a firewall rule from a computer.",
            responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
    )
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Not authorized to modify the computer."),
            @ApiResponse(code = 404, message = "The computer does not exist.")
    })
    FirewallRule resetFirewallRuleOnComputer(
            // To manage an existing firewall rule that is assigned to a computer, a user must have the Edit Hosts right
            @Context HttpServletRequest request,
            @ApiParam(value = "The ID number of the computer.") @PathParam("computerID") Integer computerID,
            @ApiParam(value = "The ID number of the firewall rule to reset.") @PathParam("firewallRuleID") Integer firewallRuleID,
            @ApiParam(value = "Show only overrides defined for the current computer.") @QueryParam("overrides") Boolean overrides
    ) throws Exception;
}
