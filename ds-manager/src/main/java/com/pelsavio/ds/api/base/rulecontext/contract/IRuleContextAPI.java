/*
 * Declares the JAX-RS and Swagger contract for the "contexts" REST resource, which lists,
 * searches, creates, describes, modifies and deletes rule contexts as JSON. Every method gets the
 * servlet request through @Context, so an implementation can read per-request attributes from it.
 * The three read operations carry no rights annotation. Create, modify and delete each name a
 * required right through @RequiresRights. Operations on a single context address it by a numeric
 * ID in the path.
 */
package com.pelsavio.ds.api.base.rulecontext.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.rulecontext.objects.RuleContext;
import com.pelsavio.ds.api.base.rulecontext.objects.RuleContexts;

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

@Path("contexts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Contexts", authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({@ApiImplicitParam(
        name = "api-version",
        value = "The version of the api being called.",
        dataType = "string",
        paramType = "header",
        required = true
)})
@ApiResponses({@ApiResponse(
        code = 200,
        message = "Request is successful."
), @ApiResponse(
        code = 403,
        message = "Not authorized to view contexts."
)})
public interface IRuleContextAPI {

    // A GET on the bare resource path returns the whole collection and takes no filter body.
    @GET
    @ApiOperation(
            value = "List Contexts",
            notes = "Lists all contexts.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    public RuleContexts listContexts(@Context HttpServletRequest request) throws Exception;

    // Uses POST so the filter can travel as a JSON body. The literal "search" segment cannot clash
    // with the ID routes, because their template accepts digits only.
    @POST
    @Path("search")
    @ApiOperation(
            value = "Search Contexts",
            notes = "Search for contexts using optional filters.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    public RuleContexts searchContexts(@Context HttpServletRequest request, @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

    // A POST to the bare path creates a context. The body is required, and callers without the
    // create right get the documented 403.
    @POST
    @RequiresRights("com.pelsavio.ds.network:canCreateNewRuleContexts")
    @ApiOperation(
            value = "Create a Context",
            notes = "Create a new context.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 403,
            message = "Not authorized to create contexts."
    )})
    public RuleContext createContext(@Context HttpServletRequest request, @ApiParam(name = "context", value = "The settings of the new context.", required = true) RuleContext ruleContext) throws Exception;

    // The {contextID : \d+} template matches only all-digit segments, so a path such as
    // contexts/abc never reaches this method. The matched text is bound to the Integer parameter.
    @GET
    @Path("{contextID : \\d+}")
    @ApiOperation(
            value = "Describe a Context",
            notes = "Describe a context by ID.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 404,
            message = "The context does not exist."
    )})
    public RuleContext describeContext(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the context to describe.") @PathParam("contextID") Integer contextID) throws Exception;

    // This is a partial update: as the notes say, fields left unset in the body keep their stored
    // values. The 403 covers both a caller without the edit right and a modification that is
    // refused.
    @POST
    @Path("{contextID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canEditRuleContextProperties")
    @ApiOperation(
            value = "Modify a Context",
            notes = "Modify a context by ID. Any unset elements will be left unchanged.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 403,
            message = "Not authorized to modify contexts or the requested modification is not permitted."
    ), @ApiResponse(
            code = 404,
            message = "The context does not exist."
    )})
    public RuleContext modifyContext(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the context to modify.") @PathParam("contextID") Integer contextID, @ApiParam(name = "context", value = "The settings of the context to modify.", required = true) RuleContext ruleContext) throws Exception;

    // Returns no body on success and documents only a 403 beyond the shared responses. It needs
    // the delete right named below.
    @DELETE
    @Path("{contextID : \\d+}")
    @RequiresRights("com.pelsavio.ds.network:canDeleteRuleContexts")
    @ApiOperation(
            value = "Delete a Context",
            notes = "Delete a context by ID.",
            responseHeaders = {@ResponseHeader(
                    name = "X-DSM-Version",
                    description = "Version of the DSM which responded to the API call.",
                    response = String.class
            )}
    )
    @ApiResponses({@ApiResponse(
            code = 403,
            message = "Not authorized to delete contexts."
    )})
    public void deleteContext(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the context to delete.") @PathParam("contextID") Integer contextID) throws Exception;
}
