/*
 * Builds event retrieval from the persistence provider and tenant API stored under the storage
 * factory's property keys. It wraps the database retrieval in a stats layer that is given the
 * shared metric registry.
 */
package com.pelsavio.ds.events.api;

import com.pelsavio.ds.events.db.EventRetrievalDB;
import com.pelsavio.ds.events.stats.EventRetrievalStats;

import java.util.Properties;

/**
 * Creates IEventRetrieval instances
 */
public class EventRetrievalFactory {
    public static IEventRetrieval getEventRetrieval(Properties props) {
        IDsmPersistenceProvider persistenceProvider = (IDsmPersistenceProvider) props.get(EventStorageFactory.DSM_PERSISTENCE1_INTERFACE);
        ITenantAPI tenantApi = (ITenantAPI) props.get(EventStorageFactory.TENANT_EVENT_PROPERTIES_PROVIDER);
        return new EventRetrievalStats(
                new EventRetrievalDB(persistenceProvider, tenantApi),
                EventStorageFactory.getMetricRegistry());
    }
}
