/*
 * JAX-RS contract for the software change endpoints under the "softwarechanges" path, which read
 * and write JSON. Listing, searching and describing changes all require the view-drift right.
 * Reviewing requires a separate review-drift right. The Swagger annotations document the
 * api-version header that every call must send and the X-DSM-Version header that each response
 * returns. Each method receives the servlet request through @Context so that the implementation
 * can read and set request attributes.
 */
package com.pelsavio.ds.api.base.softwarechange.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChange;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChangeReview;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChanges;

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
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The type-level annotations apply to every operation below. These are the JSON media types, the
 * Swagger tag, the authorization, the required api-version header and the 200/403 responses, so
 * each method only adds what differs.
 */
@Path("softwarechanges")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Software Changes", authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams(@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true))
@ApiResponses(value = {
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view software changes.") })
public interface ISoftwareChangeAPI {

    // A GET on the collection path with no parameters of its own; it returns the whole list that
    // the caller is allowed to see.
    @GET
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlDrift")
    @ApiOperation(value = "List software changes",
                    notes = "Lists all software changes.",
                    responseHeaders = @ResponseHeader(name = "X-DSM-Version",
                                                    description = "Version of the DSM which responded to the API call.",
                                                    response = String.class))
    SoftwareChanges listSoftwareChanges(@Context final HttpServletRequest request) throws Exception;

    // A POST on "search" that carries a SearchFilter body. It is a POST rather than a GET so that
    // the filter can travel as JSON; the filter is documented as optional.
    @POST
    @Path("search")
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlDrift")
    @ApiOperation(value = "Search software changes",
                    notes = "Search for software changes using optional filters.",
                    responseHeaders = @ResponseHeader(name = "X-DSM-Version",
                                                    description = "Version of the DSM which responded to the API call.",
                                                    response = String.class))
    SoftwareChanges searchSoftwareChanges(@Context final HttpServletRequest request,
                                         @ApiParam(name = "searchFilter",
                                                  value = "A collection of options used to filter the search results.")
                                          SearchFilter searchFilter) throws Exception;

    // The "\\d+" template only matches digits. A path like softwarechanges/abc never reaches this
    // method, and digit strings are bound to the Long parameter.
    @GET
    @Path("{softwareChangeID : \\d+}")
    @RequiresRights("com.pelsavio.ds.appcontrol:canViewAppControlDrift")
    @ApiOperation(value = "Describe a software change",
                    notes = "Describe a software change by ID.",
                    responseHeaders = @ResponseHeader(name = "X-DSM-Version",
                                                    description = "Version of the DSM which responded to the API call.",
                                                    response = String.class))
    @ApiResponses(value = @ApiResponse(code = 404, message = "The software change does not exist."))
    SoftwareChange describeSoftwareChange(@Context final HttpServletRequest request,
                                         @ApiParam(value = "The ID number of the software change to describe.")
                                          @PathParam("softwareChangeID") Long softwareChangeID) throws Exception;

    // This is the only write operation. It is guarded by the review-drift right instead of the
    // view right, and the SoftwareChangeReview body is marked required. It also lists 403 and 404
    // responses of its own.
    @POST
    @Path("review")
    @RequiresRights("com.pelsavio.ds.appcontrol:canReviewAppControlDrift")
    @ApiOperation(value = "Review software changes",
                    notes = "Review software changes by given ID list.",
                    responseHeaders = @ResponseHeader(name = "X-DSM-Version",
                                                    description = "Version of the DSM which responded to the API call.",
                                                    response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to delete software changes."),
                    @ApiResponse(code = 404, message = "Software changes do not exist.") })
    SoftwareChangeReview reviewSoftwareChanges(@Context final HttpServletRequest request,
                                              @ApiParam(name = "softwareChangeReview",
                                                       value = "The software change review settings.",
                                                       required = true)
                                               SoftwareChangeReview softwareChangeReview)
            throws Exception;
}
