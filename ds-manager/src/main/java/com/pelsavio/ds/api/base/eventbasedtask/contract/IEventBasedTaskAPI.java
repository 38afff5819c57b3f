/*
 * Declares the JSON REST resource at eventbasedtasks for listing, describing, searching, creating,
 * modifying and deleting event based tasks. Each of the six methods carries a RequiresRights
 * annotation naming the right it needs. Each also receives the servlet request through @Context,
 * so the implementation can read values attached to that request. Swagger annotations document the
 * operations, their status codes and the api-version header that every call must send.
 */
package com.pelsavio.ds.api.base.eventbasedtask.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.eventbasedtask.objects.EventBasedTask;
import com.pelsavio.ds.api.base.eventbasedtask.objects.EventBasedTasks;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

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

@Path("eventbasedtasks")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@io.swagger.annotations.Api(tags = "Event Based Tasks",
        authorizations = {@io.swagger.annotations.Authorization(value = "DefaultAuthentication")})
@io.swagger.annotations.ApiImplicitParams({
        // This header is declared once at interface level, so the documentation lists it as
        // required on every operation below.
        @io.swagger.annotations.ApiImplicitParam(name = "api-version", value = "The version of the api being called.",
                dataType = "string", paramType = "header", required = true)
})
@io.swagger.annotations.ApiResponses({
        @io.swagger.annotations.ApiResponse(code = 200, message = "Request is successful."),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Not authorized to view scheduled tasks."),
})
public interface IEventBasedTaskAPI {

    // Maps to a plain GET on the collection path and takes no filter; it needs the same view right
    // as describe and search.
    @GET
    @RequiresRights("canViewScheduledTasks")
    @ApiOperation(value = "List Event Based Tasks", notes = "Lists all event based tasks.")
    EventBasedTasks listEventBasedTasks(@Context HttpServletRequest request) throws Exception;

    // The \\d+ pattern lets only all-digit path segments reach this method; any other segment does
    // not match this path template.
    @GET
    @Path("{eventBasedTaskID : \\d+}")
    @RequiresRights("canViewScheduledTasks")
    @ApiOperation(value = "Describe an Event Based Task", notes = "Describe an event based task by ID.")
    @io.swagger.annotations.ApiResponses({
            @io.swagger.annotations.ApiResponse(code = 404, message = "The event based task does not exist."),
    })
    EventBasedTask describeEventBasedTask(@Context HttpServletRequest request,
            @ApiParam("The ID number of the event based task to describe.")
            @PathParam("eventBasedTaskID") Integer eventBasedTaskID) throws Exception;

    // Uses POST on the search sub-path with the filter as the JSON body; the filter parameter is
    // not marked as required.
    @POST
    @Path("search")
    @RequiresRights("canViewScheduledTasks")
    @ApiOperation(value = "Search Event Based Tasks", notes = "Search for event based tasks using optional filters.")
    EventBasedTasks searchEventBasedTasks(@Context HttpServletRequest request,
            @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.")
            SearchFilter searchFilter)
            throws Exception;

    // Deleting needs its own right, separate from the view, create and edit rights used elsewhere
    // in this interface.
    @DELETE
    @Path("{eventBasedTaskID : \\d+}")
    @RequiresRights("canDeleteScheduledTasks")
    @ApiOperation(value = "Delete an Event Based Task", notes = "Delete an event based task by ID.")
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to delete event based tasks."),
    })
    void deleteEventBasedTask(@Context HttpServletRequest request,
            @ApiParam("The ID number of the event based task to delete.")
            @PathParam("eventBasedTaskID") Integer eventBasedTaskID) throws Exception;

    // A POST on the collection path without an ID creates a task, while a POST with a numeric ID
    // modifies an existing one instead.
    @POST
    @RequiresRights("canCreateNewScheduledTasks")
    @ApiOperation(value = "Create an Event Based Task", notes = "Create a new event based task.")
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to create event based tasks.")
    })
    EventBasedTask createEventBasedTask(@Context HttpServletRequest request,
            @ApiParam(name = "eventBasedTask", value = "The settings of the new event based task.", required = true)
            EventBasedTask inEventBasedTask) throws Exception;

    // Uses the same numeric path as describe and delete, but with POST. Per its notes, fields left
    // unset in the body keep their stored values, and a 403 also covers modifications that are not
    // permitted.
    @POST
    @Path("{eventBasedTaskID : \\d+}")
    @RequiresRights("canEditScheduledTaskProperties")
    @ApiOperation(value = "Modify an Event Based Task", notes = "Modify an event based task by ID. Any unset elements will be left unchanged.")
    @ApiResponses({
            @ApiResponse(code = 403, message = "Not authorized to modify event based tasks or the requested modification is not permitted."),
            @ApiResponse(code = 404, message = "The event based task does not exist.")
    })
    EventBasedTask modifyEventBasedTask(@Context HttpServletRequest request,
            @ApiParam("The ID number of the event based task to modify.")
            @PathParam("eventBasedTaskID") Integer eventBasedTaskID,
            @ApiParam(name = "eventBasedTask", value = "The settings of the event based task to modify.", required = true)
            EventBasedTask inEventBasedTask) throws Exception;
}
