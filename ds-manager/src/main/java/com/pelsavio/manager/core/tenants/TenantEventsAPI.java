package com.pelsavio.manager.core.tenants;

import com.dranotix.manager.core.Tenants;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.api.TenantEventStorageProperties;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;

import java.util.List;
import java.util.Map;

/**
 * Where each tenant's events are stored, kept as tenant properties ("events.storage.*" and
 * "dbwriter.storage.*"). A tenant without them keeps its events in its own database, which is also
 * where new tenants start.
 */
public class TenantEventsAPI implements ITenantAPI {

    private final TenantService tenantService;

    public TenantEventsAPI() {
        this(new TenantService());
    }

    public TenantEventsAPI(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    @Override
    public TenantEventStorageProperties getTenantEventDBInfo(Integer tenantID, String prefix) throws Exception {
        TenantEventStorageProperties properties = new TenantEventStorageProperties(prefix);
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection()) {
            for (Map.Entry<String, String> property : tenantService.getTenantProperties(tenantID, prefix + "*", connection).entrySet()) {
                // stored as kept, so encrypted credentials are not encrypted a second time
                properties.put(property.getKey(), property.getValue());
            }
        }
        return properties;
    }

    @Override
    public void deleteTenantEventDBInfo(Integer tenantID, String prefix) throws Exception {
        try (T0Transaction transaction = Tenants.getT0SystemContext().beginT0Transaction()) {
            tenantService.deleteTenantProperties(tenantID, prefix + "*", transaction);
            Tenants.getT0SystemContext().commit(transaction);
        }
    }

    /**
     * No event type of a new tenant goes to an events-only database.
     */
    @Override
    public List<String> getNewTenantEventOnlyDBTypes() {
        return null;
    }

    @Override
    public void setTenantEventDBInfo(Integer tenantID, TenantEventStorageProperties info) throws Exception {
        try (T0Transaction transaction = Tenants.getT0SystemContext().beginT0Transaction()) {
            for (String name : info.stringPropertyNames()) {
                if (name.startsWith(info.getPrefix())) {
                    // the stored form: credentials stay encrypted
                    tenantService.setTenantProperty(tenantID, name, (String) info.get(name), transaction);
                }
            }
            Tenants.getT0SystemContext().commit(transaction);
        }
    }

    /**
     * Tenants whose events, or database writer events, are stored on the given server.
     */
    @Override
    public int countTenantsUsingEventDB(Integer dbID, Integer maxCount) throws Exception {
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection()) {
            int limit = maxCount != null ? maxCount : Integer.MAX_VALUE;
            int count = tenantService.countTenantsWithProperty(TenantEventStorageProperties.STORAGEID, String.valueOf(dbID), limit, connection);
            if (count < limit) {
                count += tenantService.countTenantsWithProperty(TenantEventStorageProperties.DBWRITER_STORAGEID, String.valueOf(dbID), limit - count, connection);
            }
            return Math.min(count, limit);
        }
    }
}
