/*
 * Declares the JAX-RS contract for the firewall rule REST resource. Every operation lives under
 * firewallrules, exchanges JSON, and gets the servlet request injected through @Context. The
 * operations are: list (GET), search with an optional SearchFilter (POST search), create (POST),
 * and describe, modify and delete by numeric ID. Only create, modify and delete carry a
 * RequiresRights annotation, each naming a separate right. The Swagger annotations describe the
 * operations for generated API docs: the class-level ones apply to every operation, and the
 * method-level ones add operation-specific response codes.
 */
package com.pelsavio.ds.api.base.firewallrule.contract;

import com.pelsavio.ds.api.SearchFilter;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The \d+ templates on the ID paths keep the POST routes apart. For example, POST firewallrules
 * creates a rule, POST firewallrules/search searches, and POST firewallrules/42 modifies rule 42.
 * A non-numeric segment such as firewallrules/abc matches no ID route.
 */
@Path("firewallrules")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Firewall Rules", authorizations = @Authorization(value = "DefaultAuthentication"))
@ApiImplicitParams({
        // Documents the api-version header as required on every operation in this interface. As a
        // Swagger implicit parameter it only shapes the docs; it does not appear in any method
        // signature.
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true),
})
@ApiResponses({
        // These two codes are documented for every operation. The method-level ApiResponses below
        // add to them, for example 404 on the ID-based routes.
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view firewall rules.")
})
public interface IFirewallRuleAPI {

    /**
     * list all firewall rules
     *
     * @return an instance of FirewallRules
     * @throws Exception
     */
    @GET
    @ApiOperation(value = "List Firewall Rules",
            notes = "Lists all firewall rules.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    FirewallRules listFirewallRules(@Context HttpServletRequest request) throws Exception;

    /**
     * search for firewall rules
     *
     *
     * @param searchFilter
     *            additional filters object
     *
     * @return an instance of FirewallRules
     * @throws Exception
     */
    @POST
    @Path("search")
    @ApiOperation(value = "Search Firewall Rules",
            notes = "Search for firewall rules using optional filters.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    FirewallRules searchFirewallRules(@Context HttpServletRequest request,
                                      @ApiParam(name = "searchFilter", value="A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

    /**
     * create a firewall rule
     *
     *
     * @param firewallRule
     *            firewall rule
     *
     * @return newly created firewall rule
     * @throws Exception
     */
    @POST
    @RequiresRights("com.pelsavio.ds.network:canCreateNewPacketFilters")
    @ApiOperation(value = "Create a Firewall Rule",
            notes = "Create a new firewall rule.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    @ApiResponses({
            // Gives create its own 403 wording, for callers who lack the right named in
            // RequiresRights above.
            @ApiResponse(code = 403, message = "Not authorized to create firewall rules.")
    })
    FirewallRule createFirewallRule(@Context HttpServletRequest request,
                                @ApiParam(name = "firewallRule", value = "The settings of the new firewall rule.", required = true) FirewallRule firewallRule) throws Exception;

    /**
     * describe a firewall rule
     *
     *
     * @param firewallRuleID
     *            ID of a firewall rule
     *
     * @return an instance of FirewallRule
     * @throws Exception
     */
    @GET
    @Path("{firewallRuleID : \\d+}")
    @ApiOperation(value = "Describe a Firewall Rule",
            notes = "Describe a firewall rule by ID.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    @ApiResponses({
            // Describe is the only GET on the ID path. The ID arrives as an Integer bound from the
            // path template, so only digit strings reach this parameter.
            @ApiResponse(code = 404, message = "The firewall rule does not exist.")
    })
    FirewallRule describeFirewallRule(@Context HttpServletRequest request,
                                      @ApiParam("The ID number of the firewall rule to describe.") @PathParam("firewallRuleID") Integer firewallRuleID) throws Exception;

    /**
     * modify a firewall rule
     *
     *
     * @param firewallRuleID
     *            ID of a firewall rule
     * @param firewallRule
     *            firewall rule settings
     *
     * @return an updated instance of FirewallRule
     * @throws Exception
     */
    @POST
    @Path("{firewallRuleID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canEditPacketFilterProperties")
    @ApiOperation(value = "Modify a Firewall Rule",
            notes = "Modify a firewall rule by ID. Any unset elements will be left unchanged.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    @ApiResponses({
            // Modify shares the POST verb with create and search, and only the numeric ID segment
            // routes a request here. The body is a full FirewallRule, but per the notes any unset
            // elements stay unchanged rather than being cleared.
            @ApiResponse(code = 403, message = "Not authorized to modify API keys or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The firewall rule does not exist.")
    })
    FirewallRule modifyFirewallRule(@Context HttpServletRequest request,
                                      @ApiParam("The ID number of the firewall rule to modify.") @PathParam("firewallRuleID") Integer firewallRuleID,
                                      @ApiParam(name = "firewallRules", value = "The settings of the firewall rule to modify.", required = true) FirewallRule firewallRule) throws Exception;

    /**
     * delete a firewall rule
     *
     *
     * @param firewallRuleID
     *            ID of a firewall rule
     *
     * @throws Exception
     */
    @DELETE
    @Path("{firewallRuleID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canDeletePacketFilters")
    @ApiOperation(value = "Delete a Firewall Rule",
            notes = "Delete a firewall rule by ID.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)
            })
    @ApiResponses({
            // Delete returns void, so a successful call produces no response body, which JAX-RS
            // sends as 204 No Content. Failures reach the caller through the declared Exception.
            @ApiResponse(code = 403, message = "Not authorized to delete firewall rules.")
    })
    void deleteFirewallRule(@Context HttpServletRequest request,
                                @ApiParam("The ID number of the firewall rule to delete.") @PathParam("firewallRuleID") Integer firewallRuleID) throws Exception;
}
