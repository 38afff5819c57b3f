/*
 * Maps scheduled tasks under tasks/scheduled to JAX-RS: list, create, describe, modify and delete,
 * plus management of each task's administrator and contact recipient lists. Every method takes the
 * session ID from the sID cookie and exchanges JSON. The recipient lists sit under
 * {scheduledTaskID}/recipients. There, PUT and POST on the same list path map to different
 * methods, and DELETE removes one recipient by its own ID.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.scheduledtask.CreateScheduledTaskRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.CreateScheduledTaskResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.DescribeScheduledTaskResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ListScheduledTasksResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyAdministratorsListRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyAdministratorsListResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyContactsListRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyContactsListResponse;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyScheduledTaskRequest;
import com.pelsavio.ds.platform.rest.object.scheduledtask.ModifyScheduledTaskResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(value = "tasks/scheduled")
@Consumes(value = {"application/json"})
@Produces(value = {"application/json"})
public interface IScheduledTaskAPI {
   @GET
   public ListScheduledTasksResponse listScheduledTasks(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "id") Integer id, @QueryParam(value = "op") String op, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

   // runNow is a Boolean query parameter, so it is null when omitted; create and modify both
   // accept it.
   @POST
   public CreateScheduledTaskResponse createScheduledTask(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "runNow") Boolean runNow, CreateScheduledTaskRequest request) throws Exception;

   // The task ID is declared as Integer, but as a matched path segment it is never null;
   // non-numeric text gives 404.
   @GET
   @Path(value = "{scheduledTaskID}")
   public DescribeScheduledTaskResponse describeScheduledTask(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId) throws Exception;

   @POST
   @Path(value = "{scheduledTaskID}")
   public ModifyScheduledTaskResponse modifyScheduledTask(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId, @QueryParam(value = "runNow") Boolean runNow, ModifyScheduledTaskRequest request) throws Exception;

   // The return type is void, so a successful delete is answered with 204 and no body.
   @DELETE
   @Path(value = "{scheduledTaskID}")
   public void deleteScheduledTask(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId) throws Exception;

   // This PUT and the POST below share path, request type and response type, so the HTTP verb
   // alone selects modifyAdministratorsList or addAdministrators.
   @PUT
   @Path(value = "{scheduledTaskID}/recipients/administrators")
   public ModifyAdministratorsListResponse modifyAdministratorsList(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId, ModifyAdministratorsListRequest request) throws Exception;

   @POST
   @Path(value = "{scheduledTaskID}/recipients/administrators")
   public ModifyAdministratorsListResponse addAdministrators(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId, ModifyAdministratorsListRequest request) throws Exception;

   // Unlike deleteScheduledTask, removing a single recipient returns the list response rather than
   // void.
   @DELETE
   @Path(value = "{scheduledTaskID}/recipients/administrators/{administratorID}")
   public ModifyAdministratorsListResponse deleteAdministrator(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId, @PathParam(value = "administratorID") Integer administratorId) throws Exception;

   // The contacts endpoints mirror the administrator ones, with PUT, POST and DELETE on
   // recipients/contacts.
   @PUT
   @Path(value = "{scheduledTaskID}/recipients/contacts")
   public ModifyContactsListResponse modifyContactsList(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId, ModifyContactsListRequest request) throws Exception;

   @POST
   @Path(value = "{scheduledTaskID}/recipients/contacts")
   public ModifyContactsListResponse addContacts(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId, ModifyContactsListRequest request) throws Exception;

   // contactID is the second path variable; both IDs must convert to Integer, or the runtime
   // answers 404.
   @DELETE
   @Path(value = "{scheduledTaskID}/recipients/contacts/{contactID}")
   public ModifyContactsListResponse deleteContact(@CookieParam(value = "sID") String sessionId, @PathParam(value = "scheduledTaskID") Integer scheduledTaskId, @PathParam(value = "contactID") Integer contactId) throws Exception;
}
