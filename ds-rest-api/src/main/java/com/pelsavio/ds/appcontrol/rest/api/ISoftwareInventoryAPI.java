/*
 * Declares the JAX-RS contract for software inventories under software-inventory: create, list,
 * describe, read entries, and delete. Each call takes the session from the sID cookie. Describe
 * returns one inventory, while getInventory pages through its items.
 */
package com.pelsavio.ds.appcontrol.rest.api;

import com.pelsavio.ds.appcontrol.rest.object.CreateInventoryRequest;
import com.pelsavio.ds.appcontrol.rest.object.CreateInventoryResponse;
import com.pelsavio.ds.appcontrol.rest.object.DescribeInventoryResponse;
import com.pelsavio.ds.appcontrol.rest.object.GetInventoryResponse;
import com.pelsavio.ds.appcontrol.rest.object.ListInventoriesResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("software-inventory")
public interface ISoftwareInventoryAPI {
	@POST
	public CreateInventoryResponse createInventory(@CookieParam(value="sID") String sessionID, CreateInventoryRequest request) throws Exception;

	/**
	 * Lists inventories using an ID, an operator string passed through as is, and a maxItems cap.
	 * Omitted parameters arrive as null.
	 */
	@GET
	public ListInventoriesResponse listInventories(@CookieParam(value="sID") String sessionID, @QueryParam(value="inventoryID") Long inventoryID, @QueryParam(value="inventoryIDOp") String inventoryIDOp, @QueryParam(value="maxItems") Integer maxItems) throws Exception;

	@GET
	@Path("{inventoryID}")
	public DescribeInventoryResponse describeInventory(@CookieParam(value="sID") String sessionID, @PathParam(value="inventoryID") Long inventoryID) throws Exception;

	/**
	 * Pages the items inside one inventory with itemID, itemIDOp and maxItems, following the same
	 * filter pattern as the inventory list but over entries.
	 */
	@GET
	@Path("{inventoryID}/details")
	public GetInventoryResponse getInventory(@CookieParam(value="sID") String sessionID, @PathParam(value="inventoryID") Long inventoryID, @QueryParam(value="itemID") Long itemID, @QueryParam(value="itemIDOp") String itemIDOp, @QueryParam(value="maxItems") Integer maxItems) throws Exception;

	/**
	 * Shares its path with describeInventory and differs only by HTTP method. Success returns no
	 * body.
	 */
	@DELETE
	@Path("{inventoryID}")
	public void deleteInventory(@CookieParam(value="sID") String sessionID, @PathParam(value="inventoryID") Long inventoryID) throws Exception;
}
