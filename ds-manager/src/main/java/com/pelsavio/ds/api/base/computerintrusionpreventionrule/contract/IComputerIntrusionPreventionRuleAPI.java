/*
 * Declares the JAX-RS contract for reading and changing how intrusion prevention rules apply to
 * one computer, with Swagger annotations that document each operation. Every route hangs under the
 * class-level "computers" path and carries both a computer ID and, except for the list call, a
 * rule ID. GET, POST and DELETE share the same single-rule path and are told apart only by HTTP
 * method. Each operation takes the injected servlet request plus an optional "overrides" flag and
 * answers with rule objects serialized as JSON. Only the two write operations carry a rights
 * requirement.
 */
package com.pelsavio.ds.api.base.computerintrusionpreventionrule.contract;

import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRule;
import com.pelsavio.ds.api.base.intrusionpreventionrule.objects.IntrusionPreventionRules;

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
 * The tag groups these operations together in the generated documentation, and the authorization
 * entry marks each of them as needing the default authentication scheme. These annotations
 * describe the API but do not check credentials themselves.
 */
@Api(
        tags = {"Computer Intrusion Prevention Rule Details"},
        authorizations = {
                @Authorization(value = "DefaultAuthentication")
        })
@ApiImplicitParams({
        // Documents an "api-version" header as required on every operation in this interface. It
        // is declared here as an implicit parameter rather than as a method argument, so none of
        // the methods receives the value directly.
        @ApiImplicitParam(
                name = "api-version",
                dataType = "string",
                paramType = "header",
                required = true,
                value = "The version of the api being called.")
})
@ApiResponses({
        // These class-level responses describe outcomes shared by all operations. Several methods
        // below declare a 403 with narrower wording and add a 404 for their own failure cases.
        @ApiResponse(
                code = 200,
                message = "Request is successful."),
        @ApiResponse(
                code = 403,
                message = "Not authorized to modify the computer or the requested modification is not permitted.")
})
@Path("computers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IComputerIntrusionPreventionRuleAPI {

    // The "\\d+" pattern on the path variable means a non-numeric computer ID never matches this
    // route. Digit strings too large for Integer fail conversion, which JAX-RS reports as not
    // found. When the "overrides" query parameter is absent, the Boolean arrives as null rather
    // than false, so implementations must handle three states. This method has no rights
    // annotation, so it is gated only by authentication.
    @GET
    @ApiOperation(
            value = "List intrusion prevention rules",
            notes = "Lists all intrusion prevention rules assigned to a computer.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)
            }
    )
    @ApiResponses({
            // Here 403 means the caller cannot view the computer, which is narrower than the
            // class-level wording about modification.
            @ApiResponse(
                    code = 403,
                    message = "Not authorized to view the computer."),
            @ApiResponse(
                    code = 404,
                    message = "The computer does not exist.")
    })
    @Path(value = "{computerID : \\d+}/intrusionprevention/rules")
    IntrusionPreventionRules listIntrusionPreventionRulesOnComputer(@Context HttpServletRequest request,
                                                                    @ApiParam(value = "The ID number of the computer.")
                                                                    @PathParam("computerID") Integer computerID,
                                                                    @ApiParam(value = "Show only rules assigned to the current computer.")
                                                                    @QueryParam(value = "overrides") Boolean overrides)
            throws Exception;


    // This path also constrains the rule ID to digits, so "rules/abc" matches neither this route
    // nor the list route above. The same path is reused by the POST and DELETE methods below, with
    // the HTTP verb selecting the operation.
    @GET
    @ApiOperation(
            value = "Describe an intrusion prevention rule",
            notes = "Describe an intrusion prevention rule including computer-level overrides.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)
            }
    )
    @ApiResponses({
            // A 404 here covers two cases, a missing computer and a missing rule, so the status
            // alone does not say which ID was wrong.
            @ApiResponse(
                    code = 403,
                    message = "Not authorized to view the computer."),
            @ApiResponse(
                    code = 404,
                    message = "The computer or intrusion prevention rule does not exist.")
    })
    @Path(value = "{computerID : \\d+}/intrusionprevention/rules/{intrusionPreventionRuleID : \\d+}")
    IntrusionPreventionRule describeIntrusionPreventionRuleOnComputer(@Context HttpServletRequest request,
                                                                      @ApiParam(value = "The ID number of the computer.")
                                                                      @PathParam("computerID") Integer computerID,
                                                                      @ApiParam(value = "The ID number of the intrusion prevention rule.")
                                                                      @PathParam("intrusionPreventionRuleID") Integer intrusionPreventionRuleID,
                                                                      @ApiParam(value = "Show only overrides defined for the current computer.")
                                                                      @QueryParam(value = "overrides") Boolean overrides)
            throws Exception;


    // POST is used for a partial update, and the notes state that unset elements stay unchanged.
    // The rule parameter has no JAX-RS annotation, so it is bound from the JSON request body under
    // the interface's @Consumes. Its path ID and any ID inside the body are separate inputs. The
    // "canEditHostProperties" requirement applies only to this method and to the reset below.
    @POST
    @ApiOperation(
            value = "Modify an intrusion prevention rule",
            notes = "Modify an intrusion prevention rule assigned to a computer. Any unset elements will be left unchanged.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)
            }
    )
    @ApiResponses({
            // A 403 here can come from missing rights or from a modification that is not
            // permitted, so callers cannot tell these apart by status code.
            @ApiResponse(
                    code = 403,
                    message = "Not authorized to modify the computer or the requested modification is not permitted."),
            @ApiResponse(
                    code = 404,
                    message = "The computer or intrusion prevention rule does not exist.")
    })
    @Path(value = "{computerID : \\d+}/intrusionprevention/rules/{intrusionPreventionRuleID : \\d+}")
    @RequiresRights("canEditHostProperties")
    IntrusionPreventionRule modifyIntrusionPreventionRuleOnComputer(@Context HttpServletRequest request,
                                                                    @ApiParam(value = "The ID number of the computer.")
                                                                    @PathParam("computerID") Integer computerID,
                                                                    @ApiParam(value = "The ID number of the intrusion prevention rule to modify.")
                                                                    @PathParam("intrusionPreventionRuleID") Integer intrusionPreventionRuleID,
                                                                    @ApiParam(name = "intrusionPreventionRule", value = "The settings of the intrusion prevention rule to modify.", required = true)
                                                                    IntrusionPreventionRule intrusionPreventionRule,
                                                                    @ApiParam(value = "Show only overrides defined for the current computer.")
                                                                    @QueryParam(value = "overrides") Boolean overrides)
            throws Exception;


    // DELETE removes this computer's overrides for the rule and still returns a rule object, so
    // the caller sees the resulting state without a second GET. The optional "overrides" flag is
    // accepted here as on the other calls.
    @DELETE
    @ApiOperation(
            value = "Reset intrusion prevention rule overrides",
            notes = "Remove all overrides for an intrusion prevention rule from a computer.",
            responseHeaders = {
                    @ResponseHeader(
                            name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)
            }
    )
    @ApiResponses({
            // Unlike the describe and modify calls, this 404 mentions only a missing computer and
            // says nothing about a missing rule ID.
            @ApiResponse(
                    code = 403,
                    message = "Not authorized to modify the computer."),
            @ApiResponse(
                    code = 404,
                    message = "The computer does not exist.")
    })
    @Path(value = "{computerID : \\d+}/intrusionprevention/rules/{intrusionPreventionRuleID : \\d+}")
    @RequiresRights("canEditHostProperties")
    IntrusionPreventionRule resetIntrusionPreventionRuleOnComputer(@Context HttpServletRequest request,
                                                                   @ApiParam(value = "The ID number of the computer.")
                                                                   @PathParam("computerID") Integer computerID,
                                                                   @ApiParam(value = "The ID number of the intrusion prevention rule to reset.")
                                                                   @PathParam("intrusionPreventionRuleID") Integer intrusionPreventionRuleID,
                                                                   @ApiParam(value = "Show only overrides defined for the current computer.")
                                                                   @QueryParam(value = "overrides") Boolean overrides)
            throws Exception;
}
