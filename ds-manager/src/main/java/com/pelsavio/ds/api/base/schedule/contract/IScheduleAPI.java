/*
 * Declares the JAX-RS resource contract for schedules under the path schedules, with JSON in both
 * directions. Clients can list all schedules, search with a SearchFilter, create one, and
 * describe, modify or delete one by numeric ID. The annotations fix the routes, HTTP methods,
 * required rights and Swagger documentation, and an implementing class supplies the behaviour.
 * Each method receives the raw HttpServletRequest through @Context alongside its other parameters.
 */
package com.pelsavio.ds.api.base.schedule.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.schedule.objects.Schedule;
import com.pelsavio.ds.api.base.schedule.objects.Schedules;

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

@Path("schedules")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = {"Schedules"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", required = true, dataType = "string", paramType = "header")
})
@ApiResponses({
        // Generic codes shared by all operations. Methods that look up an ID add 404, and the
        // rights-guarded methods give 403 a more specific message.
        @ApiResponse(code = 200, message = "Request is successful."),
        @ApiResponse(code = 403, message = "Not authorized to view schedules.")
})
public interface IScheduleAPI
{
    // A GET on the bare path returns every schedule with no filtering; searchSchedules is the way
    // to narrow the results.
    @GET
    @ApiOperation(value = "List Schedules",
            notes = "Lists all schedules.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)})
    Schedules listSchedules(@Context HttpServletRequest httpRequest) throws Exception;

    // The literal segment search cannot collide with the ID routes, whose template accepts digits
    // only. The filter is optional here, because its parameter is not marked required, unlike the
    // schedule bodies of create and modify.
    @POST
    @Path("search")
    @ApiOperation(value = "Search Schedules",
            notes = "Search for schedules using optional filters.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)})
    Schedules searchSchedules(
            @Context HttpServletRequest httpRequest,
            @ApiParam(name = "searchFilter",
                    value = "A collection of options used to filter the search results.")
            SearchFilter searchFilter) throws Exception;

    // A POST on the bare path creates a schedule, while a POST on search queries, so the two are
    // told apart only by path. The caller must hold the right named canCreateNewSchedules.
    @POST
    @RequiresRights("canCreateNewSchedules")
    @ApiOperation(value = "Create a Schedule",
            notes = "Create a new schedule.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)})
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to create schedules.")
    })
    Schedule createSchedule(
            @Context HttpServletRequest httpRequest,
            @ApiParam(name = "schedule", value = "The settings of the new schedule.", required = true)
            Schedule schedule) throws Exception;

    // The pattern \\d+ allows only one or more digits as the ID. A path such as schedules/abc or
    // schedules/-1 therefore matches none of the ID routes and never reaches this method.
    @GET
    @Path("{scheduleID : \\d+}")
    @ApiOperation(value = "Describe a Schedule",
            notes = "Describe a schedule by ID.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)})
    @ApiResponses({
            @ApiResponse(code = 404, message = "The schedule does not exist.")
    })
    Schedule describeSchedule(
            @Context HttpServletRequest httpRequest,
            @ApiParam(value = "The ID number of the schedule to describe.")
            @PathParam("scheduleID") Integer scheduleID) throws Exception;

    // Shares its path with describe and delete and differs from them only by HTTP method. The ID
    // comes from the path, while the body carries the new settings.
    @POST
    @Path("{scheduleID : \\d+}")
    @RequiresRights("canEditScheduleProperties")
    @ApiOperation(value = "Modify a Schedule",
            notes = "Modify a schedule by ID. Any unset elements will be left unchanged.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)})
    @ApiResponses({
            // A 403 here covers two cases: the caller lacks canEditScheduleProperties, or the
            // change itself is refused.
            @ApiResponse(code = 403, message = "Not authorized to modify schedules or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The schedule does not exist.")
    })
    Schedule modifySchedule(
            @Context HttpServletRequest httpRequest,
            @ApiParam(value = "The ID number of the schedule to modify.")
            @PathParam("scheduleID") Integer scheduleID,
            @ApiParam(name = "schedule", value = "The settings of the request schedule to modify.", required = true)
            Schedule schedule) throws Exception;

    // Returns no body on success. It requires the canDeleteSchedules right and uses the same
    // digits-only ID template as describe and modify.
    @DELETE
    @Path("{scheduleID : \\d+}")
    @RequiresRights("canDeleteSchedules")
    @ApiOperation(value = "Delete a Schedule",
            notes = "Delete a schedule by ID.",
            responseHeaders = {
                    @ResponseHeader(name = "X-DSM-Version",
                            description = "Version of the DSM which responded to the API call.",
                            response = String.class)})
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to delete schedules.")
    })
    void deleteSchedule(
            @Context HttpServletRequest httpRequest,
            @ApiParam(value = "The ID number of the schedule to delete.")
            @PathParam("scheduleID") Integer scheduleID) throws Exception;
}
