/*
 * Declares the REST contract for report templates under the "reporttemplates" path, with JSON in
 * and out and Swagger documentation. It offers a full listing, a filtered search and a lookup by
 * numeric ID. The listing and the search both return a ReportTemplates collection, and the lookup
 * returns a single ReportTemplate. Every operation receives the servlet request through @Context
 * so the implementation can read and set request attributes.
 */
package com.pelsavio.ds.api.base.reporttemplate.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.reporttemplate.objects.ReportTemplate;
import com.pelsavio.ds.api.base.reporttemplate.objects.ReportTemplates;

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
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Every operation must send the "api-version" header, and each may answer 200 or 403 as declared
 * here; the operations add their own response headers and codes.
 */
@Path("reporttemplates")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Report Templates", authorizations = @Authorization("DefaultAuthentication"))
@ApiImplicitParams({
    @ApiImplicitParam(name = "api-version",
        value = "The version of the api being called.",
        dataType = "string",
        paramType = "header",
        required = true)})
@ApiResponses(value = {
    @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Request is successful."),
    @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Not authorized to view report templates.")})
public interface IReportTemplateAPI {

    // GET on the base path with no body takes no filter, so it lists every template the caller may
    // see.
    @GET
    @ApiOperation(value = "List Reports",
        notes = "Lists all report templates.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class)})
    ReportTemplates listReportTemplates(@Context HttpServletRequest request) throws Exception;

    // Search uses POST at "reporttemplates/search" so the SearchFilter can travel in the JSON
    // body; the filter is optional and may be null.
    @POST
    @Path("search")
    @ApiOperation(value = "Search Reports",
        notes = "Search for report templates using optional filters.",
        responseHeaders = {
            @ResponseHeader(name = "X-DSM-Version",
                description = "Version of the DSM which responded to the API call.",
                response = String.class)})
    ReportTemplates searchReportTemplates(@Context HttpServletRequest request,
        @ApiParam(value = "A collection of options used to filter the search results.", name = "searchFilter")
        SearchFilter searchFilter) throws Exception;

    // The "\\d+" pattern means only all-digit segments reach this method, so a path such as
    // "search" never matches it; a missing or hidden template answers 404.
    @GET
    @Path("{reportTemplateID : \\d+}")
    @ApiOperation(value = "Describe a Report",
        notes = "Describe a report template by ID.",
        responseHeaders = {
        @ResponseHeader(name = "X-DSM-Version",
            description = "Version of the DSM which responded to the API call.",
            response = String.class)})
    @ApiResponses(value = {
        @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "The report template does not exist.")})
    ReportTemplate describeReportTemplate(@Context HttpServletRequest request,
        @ApiParam("The ID number of the report to describe.")
        @PathParam("reportTemplateID")
        Integer reportTemplateID) throws Exception;
}
