package com.pelsavio.ds.events.db;

import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.api.TenantEventStorageProperties;

import java.util.List;

/**
 * Responsible for getting the event db for a tenant, or deleting the tenant's event db info.
 * This can be overridden to customize how this information is located.
 */
public class TenantAPIDSMDB implements ITenantAPI
{

    /**
     * This default keeps no per-tenant event database information, so reads return nothing and
     * deletes do nothing.
     */
    @Override
    public TenantEventStorageProperties getTenantEventDBInfo(Integer tenantID, String prefix) throws Exception
    {
        // Always a new, empty properties object. No tenant-specific storage is looked up here.
        TenantEventStorageProperties tep = new TenantEventStorageProperties();
        return tep;
    }

    @Override
    public void deleteTenantEventDBInfo( Integer tenantID, String prefix ) throws Exception
    {
        // nothing to do
    }

    @Override
    public List<String> getNewTenantEventOnlyDBTypes()
    {
        // Returns null, not an empty list, so callers must handle null.
        return null;
    }

    /** 
     * If you are using multiple databases you will need to override this method
     */
    @Override
    public void setTenantEventDBInfo( Integer tenantID, TenantEventStorageProperties props ) throws Exception
    {
        throw new UnsupportedOperationException("Events can only be stored in the DSM database");
    }

    @Override
    public int countTenantsUsingEventDB(Integer dbid, Integer maxCount) throws Exception {
        // Always zero, so no event database ever counts as being in use.
        return 0;
    }
}
