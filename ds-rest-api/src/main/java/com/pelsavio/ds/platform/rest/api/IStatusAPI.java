/*
 * Declares deprecated health-check endpoints under status/manager, either across the manager or
 * for the current node under manager/current. All of them return a raw Response, so the
 * implementation picks both status code and entity.
 */
package com.pelsavio.ds.platform.rest.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("status")
@Deprecated
public interface IStatusAPI 
{
	@GET
	@Path("manager/ping")
	public Response ping() throws Exception;
	
    /**
     * Overloads are told apart by how many path segments follow, so manager/ping and
     * manager/ping/7 reach different methods, and a failRate that is not an integer gives 404.
     */
    @GET
    @Path("manager/ping/{failRate}")
    public Response ping(@PathParam("failRate") Integer failRate) throws Exception;
	
	@GET
	@Path("manager/current/ping")
	public Response pingNode() throws Exception;

	@GET
	@Path("manager/item/{item}")
	public Response getDetailStatus(@PathParam( "item" ) String objectType) 
			                   throws Exception;
	 
	@GET
	@Path("manager/item/{item}/{failRate}")
	public Response getDetailStatus(@PathParam( "item" ) String objectType,
									@PathParam( "failRate" )  Integer failRate) 
		               throws Exception;
	

	/**
	 * This form matches only when three segments follow item, as in manager/item/host/5/80.
	 */
	@GET
	@Path("manager/item/{item}/{failRate}/{warningThreshold}")
	public Response getDetailStatus(
			@PathParam( "item" ) String objectType,
			@PathParam( "failRate" )  Integer failRate,
			@PathParam( "warningThreshold" )  Integer warningThreshold) 
		               throws Exception;
	
	@GET
	@Path("manager/current/item/{item}")
	public Response getNodeDetailStatus(@PathParam( "item" ) String objectType) throws Exception;
	
	@GET
	@Path("manager/current/item/{item}/{warningThreshold}")
	public Response getNodeDetailStatus(
			@PathParam( "item" ) String objectType,
			@PathParam( "warningThreshold" )  Integer warningThreshold) 
		               throws Exception;
}
