/*
 * Declares the JAX-RS contract for scheduled tasks under the "scheduledtasks" path, with JSON for
 * both request and response bodies. Each operation names the right it needs through
 * RequiresRights, and the Swagger annotations document its purpose, response codes and the
 * X-DSM-Version response header. The interface holds only signatures; an implementing class does
 * the work, using the injected HttpServletRequest. Routing separates the operations by HTTP method
 * and by path: the root, "search", or a numeric ID.
 */
package com.pelsavio.ds.api.base.scheduledtask.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScheduledTask;
import com.pelsavio.ds.api.base.scheduledtask.objects.ScheduledTasks;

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

@Path("scheduledtasks")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Api(tags = "Scheduled Tasks", authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams({
        // Every operation on this resource documents a required api-version header naming the API
        // version being called.
        @ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)
})
@ApiResponses(value = { @ApiResponse(code = 200, message = "Request is successful."), @ApiResponse(code = 403, message = "Not authorized to view scheduled tasks.") })
public interface IScheduledTaskAPI {

        // A GET on the root lists every scheduled task and needs only the view right.
        @GET
        @ApiOperation(value = "List Scheduled Tasks", notes = "Lists all scheduled tasks.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
        @RequiresRights(value = "canViewScheduledTasks")
        ScheduledTasks listScheduledTasks(@Context HttpServletRequest httpServletRequest) throws Exception;

        // Search uses POST so the filter can travel in the request body; it needs the same view
        // right as listing.
        @POST
        @Path("search")
        @ApiOperation(value = "Search Scheduled Tasks", notes = "Search for scheduled tasks using optional filters.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
        @RequiresRights(value = "canViewScheduledTasks")
        ScheduledTasks searchScheduledTasks(@Context HttpServletRequest httpServletRequest, @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

        // A POST on the root creates a task, while a POST on "search" is routed to search, so the
        // two share a method but not a path.
        @POST
        @ApiOperation(value = "Create a Scheduled Task", notes = "Create a new scheduled task.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
        @RequiresRights(value = "canCreateNewScheduledTasks")
        @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to create scheduled tasks.") })
        ScheduledTask createScheduledTask(@Context HttpServletRequest httpServletRequest, @ApiParam(name = "scheduledTask", value = "The settings of the new scheduled task.", required = true) ScheduledTask scheduledTask) throws Exception;

        // The \d+ pattern matches only digits, so a segment such as "search" is never taken as an
        // ID; a missing task is documented as a 404.
        @GET
        @Path("{scheduledTaskID : \\d+}")
        @ApiOperation(value = "Describe a Scheduled Task", notes = "Describe a scheduled task by ID.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
        @RequiresRights(value = "canViewScheduledTasks")
        @ApiResponses(value = { @ApiResponse(code = 404, message = "The scheduled task does not exist.") })
        ScheduledTask describeScheduledTask(@Context HttpServletRequest httpServletRequest, @PathParam("scheduledTaskID") @ApiParam(value = "The ID number of the scheduled task to describe.") Integer scheduledTaskID) throws Exception;

        // Modify uses POST on the ID path, and elements left unset in the body keep their current
        // values, as the notes state.
        @POST
        @Path("{scheduledTaskID : \\d+}")
        @ApiOperation(value = "Modify a Scheduled Task", notes = "Modify a scheduled task by ID. Any unset elements will be left unchanged.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
        @RequiresRights(value = "canEditScheduledTaskProperties")
        @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to modify scheduled tasks or the requested modification is not permitted."), @ApiResponse(code = 404, message = "The scheduled task does not exist.") })
        ScheduledTask modifyScheduledTask(@Context HttpServletRequest httpServletRequest, @PathParam("scheduledTaskID") @ApiParam(value = "The ID number of the scheduled task to modify.") Integer scheduledTaskID, @ApiParam(name = "scheduledTask", value = "The settings of the scheduled task to modify.", required = true) ScheduledTask scheduledTask) throws Exception;

        // Delete needs its own right, separate from view and edit, and a caller without it is
        // documented as getting a 403.
        @DELETE
        @Path("{scheduledTaskID : \\d+}")
        @ApiOperation(value = "Delete a Scheduled Task", notes = "Delete a scheduled task by ID.", responseHeaders = @ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class))
        @RequiresRights(value = "canDeleteScheduledTasks")
        @ApiResponses(value = { @ApiResponse(code = 403, message = "Not authorized to delete scheduled tasks.") })
        void deleteScheduledTask(@Context HttpServletRequest httpServletRequest, @PathParam("scheduledTaskID") @ApiParam(value = "The ID number of the scheduled task to delete.") Integer scheduledTaskID) throws Exception;

}
