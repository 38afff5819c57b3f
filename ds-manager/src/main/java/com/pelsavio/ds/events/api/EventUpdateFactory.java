/*
 * Builds tag updating from the same persistence provider and tenant API property keys that
 * retrieval uses. It wraps the database updater in a stats layer that is given the shared metric
 * registry.
 */
package com.pelsavio.ds.events.api;

import com.pelsavio.ds.events.db.EventUpdateDB;
import com.pelsavio.ds.events.stats.EventUpdateStats;

import java.util.Properties;

/**
 * Creates IEventUpdate instances
 */
public class EventUpdateFactory {
    public static IEventUpdate getEventUpdate(Properties props) {
        IDsmPersistenceProvider persistenceProvider = (IDsmPersistenceProvider) props.get(EventStorageFactory.DSM_PERSISTENCE1_INTERFACE);
        ITenantAPI tenantApi = (ITenantAPI) props.get(EventStorageFactory.TENANT_EVENT_PROPERTIES_PROVIDER);
        return new EventUpdateStats(
                new EventUpdateDB(persistenceProvider, tenantApi),
                EventStorageFactory.getMetricRegistry());
    }
}
