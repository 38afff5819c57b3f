package com.pelsavio.ds.connector.common.integration;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITenantInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Both methods have defaults: getContext returns null and getAllActiveTenantInfo returns a new
 * empty list. An implementation that overrides neither therefore yields no context and no tenants.
 */
public interface IContextProvider {
    public default IContext getContext(Integer tenantId) throws SQLException {
        return null;
    }
    
    public default List<ITenantInfo> getAllActiveTenantInfo() throws SQLException {
        return new ArrayList<ITenantInfo>();
    }
}
