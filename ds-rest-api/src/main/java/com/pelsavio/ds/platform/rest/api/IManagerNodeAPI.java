/*
 * Maps the manager-nodes REST resource onto four JAX-RS methods: a filtered list on the
 * collection, and describe, modify and delete on a single node addressed by its numeric ID. Every
 * method reads the caller's session ID from the sID cookie. The class-level annotations make JSON
 * the only media type accepted and returned.
 */
package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.managernodes.DescribeManagerNodeResponse;
import com.pelsavio.ds.platform.rest.object.managernodes.ListManagerNodesResponse;
import com.pelsavio.ds.platform.rest.object.managernodes.ModifyManagerNodeRequest;
import com.pelsavio.ds.platform.rest.object.managernodes.ModifyManagerNodeResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(value = "manager-nodes")
@Produces(value = {"application/json"})
@Consumes(value = {"application/json"})
public interface IManagerNodeAPI {
   // id, op and maxItems are wrapper types, so each one is null when its query parameter is
   // omitted.
   @GET
   public ListManagerNodesResponse listManagerNodes(@CookieParam(value = "sID") String sessionId, @QueryParam(value = "id") Integer id, @QueryParam(value = "op") String op, @QueryParam(value = "maxItems") Integer maxItems) throws Exception;

   @GET
   @Path(value = "{managerNodeID}")
   public DescribeManagerNodeResponse describeManagerNode(@CookieParam(value = "sID") String sessionId, @PathParam(value = "managerNodeID") int managerNodeId) throws Exception;

   // Modification uses POST on the item path; no PUT is mapped here.
   @POST
   @Path(value = "{managerNodeID}")
   public ModifyManagerNodeResponse modifyManagerNode(@CookieParam(value = "sID") String sessionId, @PathParam(value = "managerNodeID") int managerNodeId, ModifyManagerNodeRequest request) throws Exception;

   @DELETE
   @Path(value = "{managerNodeID}")
   public void deleteManagerNode(@CookieParam(value = "sID") String sessionId, @PathParam(value = "managerNodeID") int managerNodeId) throws Exception;
}
