package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.mt.tenantdb.CreateTenantDatabaseServerRequest;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.CreateTenantDatabaseServerResponse;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.DeleteTenantDatabaseServerResponse;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.TenantDatabaseServerElement;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.TenantDatabaseServerListing;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.UpdateTenantDatabaseServerRequest;
import com.pelsavio.ds.platform.rest.object.mt.tenantdb.UpdateTenantDatabaseServerResponse;

import javax.ws.rs.Consumes;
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
 * The session ID arrives as an "sID" query parameter, and both XML and JSON are accepted and
 * produced. Reads and deletes take sID, while create and update take only the request body. Every
 * route apart from the collection root is keyed by "{tenantDatabaseServerID}". Because the ID is
 * an Integer, a non-numeric segment fails conversion and yields 404 before any method runs.
 * Updates use PUT on the item path, and creation uses POST on the collection.
 */
@Deprecated
@Path("tenantdatabaseservers") 
@Consumes({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON}) 
@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
public interface ITenantDatabaseServerAPI 
{
    /**
     * Get all tenant database servers. 
     * @return List of all tenant database servers
     */
    @GET  
    TenantDatabaseServerListing getAllTenantDatabaseServers(@QueryParam("sID") String sID) throws Exception;
    
    /**
     * Get tenant database server by tenantDatabaseServerID.
     * @param tenantDatabaseServerID
     * @return TenantDatabaseServerElement
     * @throws Exception
     */
    @GET
    @Path("{tenantDatabaseServerID}")  
    TenantDatabaseServerElement getTenantDatabaseServer(@PathParam("tenantDatabaseServerID") Integer tenantDatabaseServerID,  
    		                      @QueryParam("sID") String sID) throws Exception;

    /**
     * Add new tenant database server 
     * @param createTenantDatabaseServerRequest 
     * @return operation result
     */
    @POST  
    CreateTenantDatabaseServerResponse addTenantDatabaseServer(CreateTenantDatabaseServerRequest createTenantDatabaseServerRequest) throws Exception;
    
    /**
     * Update tenant database server.
     * @param tenantDatabaseServerID  
     * @param updateTenantDatabaseServerRequest
     * @return operation result
     */     
    @PUT
    @Path("{tenantDatabaseServerID}")
    UpdateTenantDatabaseServerResponse updateTenantDatabaseServer(@PathParam("tenantDatabaseServerID") Integer tenantDatabaseServerID, 
    		UpdateTenantDatabaseServerRequest updateTenantDatabaseServerRequest) throws Exception;
       
    /**
     * Delete tenant database server by ID.
     * @param tenantDatabaseServerID
     * @param sID
     * @return operation result
     */
    @DELETE
    @Path("{tenantDatabaseServerID}")
    DeleteTenantDatabaseServerResponse deleteTenantDatabaseServerById(@PathParam("tenantDatabaseServerID") Integer tenantDatabaseServerID, 
                                                @QueryParam("sID") String sID) throws Exception;
}
