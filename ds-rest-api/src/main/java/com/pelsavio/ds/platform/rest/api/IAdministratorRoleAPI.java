/*
 * Declares the JSON administrator-roles resource: role create, list, describe, modify and delete,
 * plus four collections under each role (rights, hosts, host groups and policies). Each collection
 * follows one pattern. PUT on the collection takes a Modify request, POST on it takes an Add
 * request, and DELETE on collection/{itemID} addresses a single entry. Every edit to a role,
 * whether to its attributes or to a collection, answers with the same
 * ModifyAdministratorRoleResponse. The session ID always comes from the sID cookie.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRoleHostGroupsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRoleHostsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRolePoliciesRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRoleRightsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.CreateAdministratorRoleRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.CreateAdministratorRoleResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.DescribeAdministratorRoleResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.ListAdministratorRolesResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleHostGroupsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleHostsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRolePoliciesRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleRightsRequest;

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
import javax.ws.rs.core.MediaType;

/**
 * Paths are relative to administrator-roles. For example, DELETE administrator-roles/3/hosts/12
 * reaches deleteRoleHost with roleID 3 and hostID 12. The bare {roleID} path serves GET for
 * describeRole, POST for modifyRole and DELETE for deleteRole, and the verb chooses among them.
 */
@Path("administrator-roles")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface IAdministratorRoleAPI {

    //
    // List Roles
    //

    @GET
    ListAdministratorRolesResponse listRoles(
            @CookieParam("sID") String sessionID,
            @QueryParam("administratorRoleID") Integer administratorRoleID,
            @QueryParam("administratorRoleIDOp") String administratorRoleIDOp,
            @QueryParam("maxItems") Integer maxItems) throws Exception;


    //
    // Create Role
    //

    @POST
    CreateAdministratorRoleResponse createRole(
            @CookieParam("sID") String sessionID,
            CreateAdministratorRoleRequest request
    ) throws Exception;


    //
    // Describe Role
    //

    @GET
    @Path("{roleID}")
    DescribeAdministratorRoleResponse describeRole(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID
    ) throws Exception;


    //
    // Modify Role Attributes
    //

    @POST
    @Path("{roleID}")
    ModifyAdministratorRoleResponse modifyRole(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            ModifyAdministratorRoleRequest request
    ) throws Exception;


    //
    // Modify Role Rights
    //

    @PUT
    @Path("{roleID}/rights")
    ModifyAdministratorRoleResponse modifyRoleRights(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            ModifyAdministratorRoleRightsRequest request
    ) throws Exception;

    /**
     * Same path as modifyRoleRights. POST reaches this method with an Add request, while PUT
     * reaches the Modify one.
     */
    @POST
    @Path("{roleID}/rights")
    ModifyAdministratorRoleResponse addRoleRights(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            AddAdministratorRoleRightsRequest request
    ) throws Exception;

    /**
     * rightID is a String, unlike the Integer host, host-group and policy IDs. Any single segment
     * binds here without numeric conversion.
     */
    @DELETE
    @Path("{roleID}/rights/{rightID}")
    ModifyAdministratorRoleResponse deleteRoleRight(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            @PathParam("rightID") String rightID
    ) throws Exception;


    //
    // Modify Role Hosts
    //

    @PUT
    @Path("{roleID}/hosts")
    ModifyAdministratorRoleResponse modifyRoleHosts(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            ModifyAdministratorRoleHostsRequest request

    ) throws Exception;

    /**
     * POST on hosts takes an AddAdministratorRoleHostsRequest, while PUT on the same path takes
     * the Modify form.
     */
    @POST
    @Path("{roleID}/hosts")
    ModifyAdministratorRoleResponse addRoleHosts(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            AddAdministratorRoleHostsRequest request

    ) throws Exception;

    /**
     * hostID is an Integer, so a non-numeric segment fails conversion and JAX-RS answers 404
     * without calling the method.
     */
    @DELETE
    @Path("{roleID}/hosts/{hostID}")
    ModifyAdministratorRoleResponse deleteRoleHost(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            @PathParam("hostID") Integer hostID

    ) throws Exception;



    //
    // Modify Role Host Groups
    //

    @PUT
    @Path("{roleID}/host-groups")
    ModifyAdministratorRoleResponse modifyRoleHostGroups(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            ModifyAdministratorRoleHostGroupsRequest request
    ) throws Exception;

    /**
     * POST counterpart of modifyRoleHostGroups on the same host-groups path, taking an Add request
     * instead of a Modify one.
     */
    @POST
    @Path("{roleID}/host-groups")
    ModifyAdministratorRoleResponse addRoleHostGroups(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            AddAdministratorRoleHostGroupsRequest request
    ) throws Exception;

    /**
     * Addresses one entry by hostGroupID. As with every collection edit, it answers with the
     * role's modify response rather than no content.
     */
    @DELETE
    @Path("{roleID}/host-groups/{hostGroupID}")
    ModifyAdministratorRoleResponse deleteRoleHostGroup(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            @PathParam("hostGroupID") Integer hostGroupID
    ) throws Exception;


    //
    // Modify Role Policies
    //

    @PUT
    @Path("{roleID}/policies")
    ModifyAdministratorRoleResponse modifyRolePolicies(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            ModifyAdministratorRolePoliciesRequest request
    ) throws Exception;

    /**
     * POST on policies takes an Add request, while PUT on the same path goes to
     * modifyRolePolicies.
     */
    @POST
    @Path("{roleID}/policies")
    ModifyAdministratorRoleResponse addRolePolicies(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            AddAdministratorRolePoliciesRequest request
    ) throws Exception;

    /**
     * A bare {roleID} matches one segment only, so this two-level DELETE path can never reach
     * deleteRole instead.
     */
    @DELETE
    @Path("{roleID}/policies/{policyID}")
    ModifyAdministratorRoleResponse deleteRolePolicy(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID,
            @PathParam("policyID") Integer policyID
    ) throws Exception;


    //
    // Delete Role
    //

    @DELETE
    @Path("{roleID}")
    void deleteRole(
            @CookieParam("sID") String sessionID,
            @PathParam("roleID") Integer roleID
    ) throws Exception;


}
