package com.pelsavio.ds.events.api;

import java.util.List;

/** API surface for tenant database information
 */
public interface ITenantAPI
{
    /** Get tenant event db property information
     * 
     * @param tenantID identifier of tenant to get
     * @return the tenant event storage properties
     * @throws Exception on database failure
     */
    default TenantEventStorageProperties getTenantEventDBInfo(Integer tenantID) throws Exception
    {
        // Uses the "events." prefix, so this reads the general event storage rather than the
        // dbwriter one.
        return getTenantEventDBInfo(tenantID, TenantEventStorageProperties.PREFIX);
    }
    /** Get tenant event db property information based on the prefix, which
     *  is either "events." or "dbwriter."
     * 
     * @param tenantID identifier of tenant to get
     * @param dbType should be either "events." or "dbwriter." 
     * @return the tenant event storage properties
     * @throws Exception on database failure
     */
    TenantEventStorageProperties getTenantEventDBInfo(Integer tenantID, String dbType) throws Exception;

    /** Delete tenant event db property information
     * 
     * @param tenantID identifier of tenant to get
     * @param dbType should be either "events." or "dbwriter." 
     * @throws Exception on database failure
     */
    void deleteTenantEventDBInfo(Integer tenantID, String dbType) throws Exception;
    
    /** Get list of database types that are used only by new tenant event storage.
     * 
     */
    List<String> getNewTenantEventOnlyDBTypes() throws Exception;

    /**
     * Takes no dbType; the given properties carry their own prefix, fixed at construction to
     * "events." or "dbwriter.".
     */
    void setTenantEventDBInfo(Integer tenantID, TenantEventStorageProperties info) throws Exception;
    
    /**
     * Get the number of tenants using a specific event database storage.
     * 
     * @param dbID The DB server ID.
     * @param type_id may be null
     * @return The number of tenants using the specific DB server.
     * @throws Exception
     */
    int countTenantsUsingEventDB(Integer dbID, Integer type_id) throws Exception;
}
