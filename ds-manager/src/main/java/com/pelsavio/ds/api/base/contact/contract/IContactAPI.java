/*
 * Declares the JSON REST contract for contact records under the "contacts" path: listing,
 * searching with a filter, creating, describing, modifying and deleting. Each operation names the
 * right it needs through @RequiresRights and documents itself for Swagger. The servlet request is
 * injected with @Context, so an implementation can read per-request data from it. Operations on a
 * single contact address it by a numeric ID taken from the path.
 */
package com.pelsavio.ds.api.base.contact.contract;

import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.annotations.RequiresRights;
import com.pelsavio.ds.api.base.contact.objects.Contact;
import com.pelsavio.ds.api.base.contact.objects.Contacts;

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

/**
 * These class-level settings apply to every operation: JSON is both produced and consumed, an
 * "api-version" header is documented as required on each call, and 200 and 403 are declared as
 * default responses.
 */
@Path(value = "contacts")
@Produces("application/json")
@Consumes("application/json")
@Api(tags = {"Contacts"}, authorizations = {@Authorization(value = "DefaultAuthentication")})
@ApiImplicitParams(value = {@ApiImplicitParam(name = "api-version", value = "The version of the api being called.", dataType = "string", paramType = "header", required = true)})
@ApiResponses(value = {@ApiResponse(code = 200, message = "Request is successful."), @ApiResponse(code = 403, message = "Not authorized to view contacts.")})
public interface IContactAPI {

    // A GET on the collection root takes no body and needs the same view right as search.
    @GET
    @RequiresRights(value = {"canViewContacts"})
    @ApiOperation(value = "List Contacts", notes = "Lists all contacts.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    public Contacts listContacts(@Context HttpServletRequest request) throws Exception;

    // The filter arrives as the JSON body of a POST to "contacts/search", so this path cannot be
    // confused with the ID routes, which only match digits.
    @POST
    @Path(value = "search")
    @RequiresRights(value = {"canViewContacts"})
    @ApiOperation(value = "Search Contacts", notes = "Search for contacts using optional filters.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    public Contacts searchContacts(@Context HttpServletRequest request, @ApiParam(name = "searchFilter", value = "A collection of options used to filter the search results.") SearchFilter searchFilter) throws Exception;

    // A POST to the collection root creates a contact, while a POST to "search" or to a numeric ID
    // goes to the search or modify operations. The contact body is marked required.
    @POST
    @RequiresRights(value = {"canCreateNewContacts"})
    @ApiOperation(value = "Create a Contact", notes = "Create a new contact.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to create contacts.")})
    public Contact createContact(@Context HttpServletRequest request, @ApiParam(name = "contact", value = "The settings of the contact to modify.", required = true) Contact contact) throws Exception;

    // The template regex \d+ accepts only decimal digits, so a path such as "contacts/abc" does
    // not match this route and is never bound to contactID.
    @GET
    @Path(value = "{contactID : \\d+}")
    @RequiresRights(value = {"canViewContacts"})
    @ApiOperation(value = "Describe a Contact", notes = "Describe a contact by ID.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses(value = {@ApiResponse(code = 404, message = "The contact does not exist.")})
    public Contact describeContact(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the contact to describe.") @PathParam(value = "contactID") Integer contactID) throws Exception;

    // Uses the same numeric path as describe, but with POST and a separate edit right. The body
    // carries the new values for the contact.
    @POST
    @Path(value = "{contactID : \\d+}")
    @RequiresRights(value = {"canEditContactProperties"})
    @ApiOperation(value = "Modify a Contact", notes = "Modify a contact by ID. Any unset elements will be left unchanged.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to modify contacts or the requested modification is not permitted."), @ApiResponse(code = 404, message = "The contact does not exist.")})
    public Contact modifyContact(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the contact to modify.") @PathParam(value = "contactID") Integer contactID, @ApiParam(name = "contact", value = "The settings of the contact to modify.", required = true) Contact contact) throws Exception;

    // Returns no body on success and needs its own delete right, distinct from the edit and create
    // rights.
    @DELETE
    @Path(value = "{contactID : \\d+}")
    @RequiresRights(value = {"canDeleteContacts"})
    @ApiOperation(value = "Delete a Contact", notes = "Delete a contact by ID.", responseHeaders = {@ResponseHeader(name = "X-DSM-Version", description = "Version of the DSM which responded to the API call.", response = String.class)})
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Not authorized to delete contacts.")})
    public void deleteContact(@Context HttpServletRequest request, @ApiParam(value = "The ID number of the contact to delete.") @PathParam(value = "contactID") Integer contactID) throws Exception;
}
