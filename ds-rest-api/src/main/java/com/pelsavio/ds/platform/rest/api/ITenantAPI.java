package com.pelsavio.ds.platform.rest.api;

import com.pelsavio.ds.platform.rest.object.TenantState;
import com.pelsavio.ds.platform.rest.object.tenant.CreateTenantRequest;
import com.pelsavio.ds.platform.rest.object.tenant.CreateTenantResponse;
import com.pelsavio.ds.platform.rest.object.tenant.DeleteTenantResponse;
import com.pelsavio.ds.platform.rest.object.tenant.TenantElement;
import com.pelsavio.ds.platform.rest.object.tenant.TenantListing;
import com.pelsavio.ds.platform.rest.object.tenant.UpdateTenantRequest;
import com.pelsavio.ds.platform.rest.object.tenant.UpdateTenantResponse;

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
 * Unlike the cookie-based APIs, sID is read here as a query parameter. Both XML and JSON are
 * accepted and produced, chosen by the client's Content-Type and Accept headers. The "name/" and
 * "id/" prefixes keep a tenant name that looks numeric from being read as an ID. The state segment
 * is converted to TenantState by JAX-RS parameter rules, and a value that fails conversion yields
 * 404. In getTenantsByState, tenantIDOp qualifies tenantID, and maxItems limits the listing.
 */
@Path("tenants") 
@Consumes({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON}) 
@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
public interface ITenantAPI {
    
    /**
     * Tenants listing.
     * @param sID - Session id of administrator.
     * @return List of all tenants
     */
    @GET  
    TenantListing listAllTenants(@QueryParam("sID") String sID) throws Exception;
    
    /**
     * Create Tenant 
     * @param createTenantRequest 
     * @return operation result
     */
    @POST  
    CreateTenantResponse addTenant(CreateTenantRequest createTenantRequest) throws Exception;

    /**
     * Get tenant by tenantName.
     * @param tenantName
     * @return Tenant
     */
    @GET
    @Path("name/{tName}")  
    TenantElement getTenant(@PathParam("tName") String tenantName, @QueryParam("sID") String sID) throws Exception;
    
    /**
     * Update tenant by tenantName.
     * @param tenantName
     * @param updateTenantRequest
     * @return operation result
     */     
    @PUT
    @Path("name/{tName}")
    UpdateTenantResponse updateTenant(@PathParam("tName") String tenantName, UpdateTenantRequest updateTenantRequest) throws Exception;
        
    /**
     * Delete tenant by tenantName.
     * @param tenantName
     * @param sID
     * @return operation result
     */
    @DELETE
    @Path("name/{tName}")
    DeleteTenantResponse deleteTenant(@PathParam("tName") String tenantName, @QueryParam("sID") String sID) throws Exception;
    
    /**
     * Get tenant by tenantID.
     * @param tenantID
     * @return Tenant
     */
    @GET
    @Path("id/{tID}")
    TenantElement getTenantById(@PathParam("tID") Integer tenantID, @QueryParam("sID") String sID) throws Exception;

    /**
     * Get the list of tenants by the tenant state.  
     * @param sID - Session id of administrator.
     * @param state - TenantState 
     * @return List of tenants by state
     */
    @GET  
    @Path("state/{state}")
    TenantListing getTenantsByState(@QueryParam("sID") String sID, 
    		                        @PathParam("state") TenantState state,
    		                        @QueryParam("tenantID") Integer tenantID,
    		                        @QueryParam("tenantIDOp") String tenantIDOp,
                                    @QueryParam("maxItems") Integer maxItems) throws Exception;

    /**
     * Delete tenant by tenantID.
     * @param tenantID
     * @return operation result
     */
    @DELETE
    @Path("id/{tID}")
    DeleteTenantResponse deleteTenantById(@PathParam("tID") Integer tenantID, @QueryParam("sID") String sID) throws Exception;
}
