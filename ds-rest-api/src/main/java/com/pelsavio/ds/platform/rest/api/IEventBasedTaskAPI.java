/*
 * Declares the JSON tasks/event-based resource to create, list and delete event-based tasks, with
 * every call reading the session ID from the sID cookie.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.CreateEventBasedTaskRequest;
import com.pelsavio.ds.platform.rest.object.CreateEventBasedTaskResponse;
import com.pelsavio.ds.platform.rest.object.ListEventBasedTasksResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Deletion binds the id path segment to taskID, a primitive int. A non-numeric segment fails
 * conversion and yields 404 without calling deleteTask. Listing takes no filter or paging
 * parameters.
 */
@Path("tasks/event-based")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IEventBasedTaskAPI {

    //
    // Create Event-Based Task
    //

    @POST
    CreateEventBasedTaskResponse createTask(
            @CookieParam("sID") String sessionID,
            CreateEventBasedTaskRequest request
    ) throws Exception;


    //
    // List Event-Based Tasks
    //

    @GET
    ListEventBasedTasksResponse listTasks(
            @CookieParam("sID") String sessionID
    ) throws Exception;


    //
    // Delete Event-Based Task
    //

    @DELETE
    @Path("{id}")
    void deleteTask(
            @CookieParam("sID") String sessionID,
            @PathParam("id") int taskID
    ) throws Exception;



}
