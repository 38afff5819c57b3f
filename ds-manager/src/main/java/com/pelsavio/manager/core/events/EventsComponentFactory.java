/*
 * Builds each events library component lazily through its factory and keeps it in a volatile
 * static field. Double-checked locking on the class makes concurrent first callers create one
 * instance. Every component except demo mode gets a fresh Properties from getProperties, carrying
 * the persistence1 provider and a TenantEventsAPI. Storage also gets the store type, a tenant
 * context provider, and encrypt and decrypt callbacks.
 */
package com.pelsavio.manager.core.events;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.persistence1.Persistence1;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.events.api.DemoModeFactory;
import com.pelsavio.ds.events.api.EventRetrievalFactory;
import com.pelsavio.ds.events.api.EventStorageFactory;
import com.pelsavio.ds.events.api.EventUpdateFactory;
import com.pelsavio.ds.events.api.ICryptCallback;
import com.pelsavio.ds.events.api.IContextProvider;
import com.pelsavio.ds.events.api.IDemoMode;
import com.pelsavio.ds.events.api.IDsmPersistenceProvider;
import com.pelsavio.ds.events.api.IEventRetrieval;
import com.pelsavio.ds.events.api.IEventStorage;
import com.pelsavio.ds.events.api.IEventUpdate;
import com.pelsavio.manager.core.tenants.TenantEventsAPI;

import java.util.Properties;

/**
 * The manager's instances of the events library components, wired to the manager: tenants' own
 * databases through persistence1, tenant system contexts, tenant event storage kept with the
 * tenants, and the manager key for event database credentials. Each component is built on first
 * use and shared.
 * <p>
 * The store type comes from the system property {@value #STORE_TYPE_PROPERTY}: "dsmdb" (the
 * default) keeps events in the tenants' databases, "console" prints them.
 */
public final class EventsComponentFactory {
    public static final String STORE_TYPE_PROPERTY = "dsm.events.store.type";

    /**
     * Volatile so that a thread which sees a non-null field on the unlocked first check also sees
     * the fully built component.
     */
    private static volatile IEventStorage eventStorage;
    private static volatile IEventRetrieval eventRetrieval;
    private static volatile IEventUpdate eventUpdate;
    private static volatile IDemoMode demoMode;

    private EventsComponentFactory() {
    }

    public static IEventStorage getEventStorage() {
        // The first check skips locking once the component exists. The second check, made under
        // the lock, stops a thread that waited on the lock from building a second instance.
        if (eventStorage == null) {
            synchronized (EventsComponentFactory.class) {
                if (eventStorage == null) {
                    Properties props = getProperties();
                    props.put(EventStorageFactory.STORE_TYPE,
                            System.getProperty(STORE_TYPE_PROPERTY, EventStorageFactory.STORE_TYPE_DSM_MANAGED_DB));
                    props.put(EventStorageFactory.CONTEXT_PROVIDER, getContextProvider());
                    // Both callbacks ignore their context argument and fetch the private key of
                    // the Tenants.getT0SystemContext context on each call. Text for every tenant
                    // is therefore encrypted and decrypted with that one key.
                    props.put(EventStorageFactory.DSM_ENCRYPT_CALLBACK, (ICryptCallback) (context, text) ->
                            Crypt.encrypt(text, ManagerGlobals.getPrivateKey(Tenants.getT0SystemContext())));
                    props.put(EventStorageFactory.DSM_DECRYPT_CALLBACK, (ICryptCallback) (context, text) ->
                            Crypt.decrypt(text, ManagerGlobals.getPrivateKey(Tenants.getT0SystemContext())));
                    eventStorage = EventStorageFactory.getEventStorage(props);
                }
            }
        }
        return eventStorage;
    }

    public static IEventRetrieval getEventRetrieval() {
        if (eventRetrieval == null) {
            synchronized (EventsComponentFactory.class) {
                if (eventRetrieval == null) {
                    eventRetrieval = EventRetrievalFactory.getEventRetrieval(getProperties());
                }
            }
        }
        return eventRetrieval;
    }

    public static IEventUpdate getEventUpdate() {
        if (eventUpdate == null) {
            synchronized (EventsComponentFactory.class) {
                if (eventUpdate == null) {
                    eventUpdate = EventUpdateFactory.getEventUpdate(getProperties());
                }
            }
        }
        return eventUpdate;
    }

    public static IDemoMode getDemoMode() {
        if (demoMode == null) {
            synchronized (EventsComponentFactory.class) {
                if (demoMode == null) {
                    demoMode = DemoModeFactory.getDemoMode();
                }
            }
        }
        return demoMode;
    }

    private static Properties getProperties() {
        // A new Properties on each call, so the keys that storage adds are not passed to retrieval
        // or update.
        Properties props = new Properties();
        props.put(EventStorageFactory.DSM_PERSISTENCE1_INTERFACE, (IDsmPersistenceProvider) Persistence1::getInstance);
        props.put(EventStorageFactory.TENANT_EVENT_PROPERTIES_PROVIDER, new TenantEventsAPI());
        return props;
    }

    private static IContextProvider getContextProvider() {
        // Resolves a tenant ID to that tenant's system context each time the library asks for one.
        return tenantId -> Tenants.getTenantSystemContext(tenantId);
    }
}
