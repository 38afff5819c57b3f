/*
 * Finds, creates and records where a tenant's events are stored, and builds persistence contexts
 * for those databases. Storage settings are read from and written to the tenant API under a
 * prefix, "events." or "dbwriter.", so two separate layouts can exist per tenant. Lookups group
 * event type names by their storage properties and turn each group into a context. Empty or
 * missing properties mean the tenant's own DSM context, and anything else means an events-database
 * context from the factory. allocateNewTenantToDB is the write path: it picks an events-only
 * database, flags the types stored there, and stores a generated per-tenant database name, user
 * and password.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.session.BasicDBContext;
import com.dranotix.persistence1.session.LazyDBContext;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.events.api.IContextProvider;
import com.pelsavio.ds.events.api.IDsmPersistenceProvider;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.api.TenantEventStorageProperties;
import com.pelsavio.ds.events.db.context.EventDBContextFactory;
import com.pelsavio.ds.events.db.context.EventTenantInfo;
import com.pelsavio.ds.events.entities.utilities.ObjectCodeMapper;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PersistenceProvider {
    private static Logger log = LoggerFactory.getLogger(PersistenceProvider.class);

    /**
     * One shared SecureRandom feeds every generated tenant database password.
     */
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    ITenantAPI tenantAPI;
    IContextProvider dsmContextProvider;
    IDsmPersistenceProvider dsmPersistence;
    private final EventDBContextFactory eventDBContextFactory;

    /**
     * Pairs one database context with the event type names stored in it. The persistent object
     * classes for those names are resolved once at construction, and each getter hands back a copy
     * so callers cannot change the shared sets or array.
     */
    static class EventContext implements IPersistentObjectContext {
        Set<String> classes;
        IContext context;
        Set<Class<? extends PersistentObject<?>>> persistentObjectSet;
        Class<? extends PersistentObject<?>>[] persistentObjectArray;

        EventContext(Set<String> classes, IContext context) {
            this.classes = classes;
            this.context = context;
            this.persistentObjectSet = EventStorageDB.getEventPersistentObjectSet(classes);
            this.persistentObjectArray = EventStorageDB.getEventPersistentObjectArray(classes);
        }

        @Override
        public IContext getContext() {
            return context;
        }

        public Set<String> getClasses() {
            return new HashSet<String>(classes);
        }

        public Integer getDbId() throws SQLException {
            // Reads the "event.dbid" tenant property; a missing or non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            return Integer.valueOf((String) context.getTenantInfo().getProperties().get("event.dbid"));
        }

        @Override
        public Set<Class<? extends PersistentObject<?>>> getPersistentObjects() {
            return new HashSet<Class<? extends PersistentObject<?>>>(persistentObjectSet);
        }

        @Override
        public Class<? extends PersistentObject<?>>[] getPersistentObjectsArray() {
            return copyArray(persistentObjectArray);
        }

        private Class<? extends PersistentObject<?>>[] copyArray(Class<? extends PersistentObject<?>>[] toCopy) {
            // Java cannot create a generic array directly, so a raw Class array is created and
            // cast, which is why the unchecked warning is suppressed.
            @SuppressWarnings("unchecked")
            Class<? extends PersistentObject<?>>[] copy = (Class<? extends PersistentObject<?>>[]) new Class<?>[toCopy.length];
            System.arraycopy(toCopy, 0, copy, 0, toCopy.length);
            return copy;
        }
    }

    static class EventContexts {

        List<EventContext> contexts = new ArrayList<>();

        void add(Set<String> classes, IContext context) {
            contexts.add(new EventContext(classes, context));
        }

        /**
         * Returns the first context whose type set contains the name, so if two groups listed the
         * same type, the one added earlier wins; each check copies the set through getClasses.
         */
        public IContext getContext(String type) {
            for (EventContext ectxt : contexts) {
                if (ectxt.getClasses().contains(type)) {
                    return ectxt.getContext();
                }
            }
            throw new IllegalArgumentException("Type " + type + " not found");
        }

        public List<EventContext> getAll() {
            // Returns the live list, not a copy.
            return contexts;
        }

    }

    PersistenceProvider(ITenantAPI tenantAPI, IContextProvider dsmContextProvider, IDsmPersistenceProvider dsmPersistence) {
        this.tenantAPI = tenantAPI;
        this.dsmContextProvider = dsmContextProvider;
        this.dsmPersistence = dsmPersistence;
        // The factory always uses the singleton feature flag client.
        eventDBContextFactory = new EventDBContextFactory(FeatureFlagClient.instance());
    }

    protected Map<TenantEventStorageProperties, Set<String>> getDBToEventTypesMap(Integer tenantId, Set<String> eventTypes)
            throws SQLException {
            // Overloads without a prefix, here and below, default to the "events." layout.
            return getDBToEventTypesMap(tenantId, eventTypes, "events.");
    }

    protected Map<TenantEventStorageProperties, Set<String>> getDBToEventTypesMap(Integer tenantId, Set<String> eventTypes, String prefix)
        throws SQLException {
        // Any failure, checked or not, is wrapped in SQLException, so callers handle only one
        // exception type.
        try {
            TenantEventStorageProperties tenantProps = tenantAPI.getTenantEventDBInfo(tenantId, prefix);
            return tenantProps.getTenantPropsMap(eventTypes);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    EventContexts getEventContexts(IContext dsmContext, Set<String> eventTypes) throws SQLException {
        return getEventContexts(dsmContext, eventTypes, "events.");
    }

    EventContexts getEventContexts(IContext dsmContext, Set<String> eventTypes, String prefix) throws SQLException {
        Map<TenantEventStorageProperties, Set<String>> db2type = getDBToEventTypesMap(dsmContext.getTenantInfo().getID(), eventTypes, prefix);
        EventContexts ret = new EventContexts();
        for (Map.Entry<TenantEventStorageProperties,Set<String>> db : db2type.entrySet()) {
            // Each distinct storage-property group becomes one EventContext holding all event
            // types that map to it.
            ret.add(db.getValue(), getIContext(db.getKey(), dsmContext));
        }

        return ret;
    }

    public IContext getIContext(TenantEventStorageProperties tenantProps, IContext dsmContext) {
        // No storage properties means the type lives in the tenant's own database, so the DSM
        // context itself is reused.
        if (tenantProps == null || tenantProps.isEmpty()) {
            return dsmContext;
        }
        return eventDBContextFactory.getContext(dsmContext.getTenantInfo(), tenantProps);
    }

    EventContexts getEventContexts(Integer tenantId, Set<String> eventTypes) throws SQLException {
        return getEventContexts(tenantId, eventTypes, "events.");
    }

    EventContexts getEventContexts(Integer tenantId, Set<String> eventTypes, String prefix) throws SQLException {
        Map<TenantEventStorageProperties, Set<String>> db2type = getDBToEventTypesMap(tenantId, eventTypes, prefix);

        EventContexts ret = new EventContexts();
        for (Map.Entry<TenantEventStorageProperties,Set<String>> db : db2type.entrySet()) {
            // The DSM context is fetched from the context provider once per group, by tenant id
            // rather than from an existing context.
            ret.add(db.getValue(), getIContext(db.getKey(), dsmContextProvider.getContext(tenantId)));
        }

        return ret;
    }

    // Skips event types that are stored in the tenant's own database
    EventContexts getEventOnlyContexts(ITenantInfo tinfo, Set<String> eventTypes, String prefix) throws SQLException {
        Map<TenantEventStorageProperties, Set<String>> db2type = getDBToEventTypesMap(tinfo.getID(), eventTypes, prefix);

        EventContexts ret = new EventContexts();
        for (Map.Entry<TenantEventStorageProperties,Set<String>> db : db2type.entrySet()) {
            if (db.getKey() == null) {
                continue;
            }
            // Unlike getIContext, contexts here come straight from the factory, so only
            // events-database contexts are returned.
            ret.add(db.getValue(), eventDBContextFactory.getContext(tinfo, db.getKey()));
        }

        return ret;
    }

    TenantEventStorageProperties getTenantEventDBInfo(Integer tenantId, String prefix) throws Exception {
        return tenantAPI.getTenantEventDBInfo(tenantId, prefix);
    }

    IContext getEventContextByTenantId(int tenantId, String eventType) throws SQLException {
        try{
            // This lookup calls the tenant API without a prefix, unlike getEventContext, which
            // passes one.
            TenantEventStorageProperties tenantProps = tenantAPI.getTenantEventDBInfo(tenantId);
            return getIContext(tenantProps.getInstanceForEventType(eventType), dsmContextProvider.getContext(tenantId));
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    IContext getEventContext(IContext dsmContext, String eventType) throws SQLException {
        return getEventContext(dsmContext, eventType, "events.");
    }

    IContext getEventContext(IContext dsmContext, String eventType, String prefix) throws SQLException {
        try {
            TenantEventStorageProperties tenantProps = tenantAPI.getTenantEventDBInfo(dsmContext.getTenantInfo().getID(), prefix);
            // getInstanceForEventType picks the storage properties for the single type; null or
            // empty ones resolve to the DSM context through getIContext.
            return getIContext(tenantProps.getInstanceForEventType(eventType), dsmContext);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public Persistence1Interface getPersistence1(IContext tenantContext) {
        // Lazy contexts are checked before basic ones; anything that is neither falls back to the
        // DSM persistence for the context's tenant.
        if (EventDBContextFactory.isLazyEventsDBContext(tenantContext)) {
            return ((LazyDBContext)tenantContext).getPersistenceInstance();
        }
        if (EventDBContextFactory.isEventsDBContext(tenantContext)) {
            return ((BasicDBContext)tenantContext).getPersistenceInstance();
        }
        return dsmPersistence.getDsmPersistence(tenantContext.getTenantInfo());
    }

    public DBInstance getDBInstance(ITenantInfo tinfo) {
        return Persistence1Interface.getDBInstance(tinfo.getDatabaseType());
    }

    IContext getMainDBContext(ITenantInfo tinfo) throws Exception {
        // Only EventTenantInfo is accepted, because the factory method takes that type; any other
        // tenant info raises IllegalArgumentException.
        if (tinfo instanceof EventTenantInfo) {
            return eventDBContextFactory.getMainDBContext((EventTenantInfo) tinfo);
        } else {
            throw new IllegalArgumentException("Tenant is not using a DB managed by events component.");
        }
    }

    EventContexts allocateNewTenantToDB(IContext dsmContext, Set<String> eventTypes) throws Exception {
        // Defaults to the "events." layout with no storage server hint.
        return allocateNewTenantToDB(dsmContext, eventTypes, "events.", null);
    }

    /**
     * Allocates new tenant to a DB.
     * @param dsmContext the tenant context
     * @param eventTypes events coming from the tenant that we plan on storing
     * @param prefix database #events.# or #dbwriter.#
     * @param storageServerId an optional hint to determine in which events-only DB to place this tenant's data
     * @return the contexts for the given event types
     * @throws Exception if the tenant storage info cannot be read or stored
     */
    EventContexts allocateNewTenantToDB(IContext dsmContext, Set<String> eventTypes, String prefix, Integer storageServerId) throws Exception {
        log.trace("Allocated new tenant to events DB: " + dsmContext.getTenantInfo());
        TenantEventStorageProperties props = new TenantEventStorageProperties(prefix);
        List<String> evtTypesInEvtOnlyDB = tenantAPI.getNewTenantEventOnlyDBTypes();

        // Example: with prefix "dbwriter.", an events-only list of [A] and core codes [A, B], the
        // list becomes [A, B]; a null list stays null and nothing is added.
        if (prefix.equals("dbwriter.") && evtTypesInEvtOnlyDB != null) {
            // If writing to dbwriter database, store all events in dbwriter
            for (String eventType : ObjectCodeMapper.getCoreCodes()) {
                if (!evtTypesInEvtOnlyDB.contains(eventType)) {
                    evtTypesInEvtOnlyDB.add(eventType);
                }
            }
        }

        if (evtTypesInEvtOnlyDB != null && !evtTypesInEvtOnlyDB.isEmpty()) {
            log.debug("Some events are in an events-only DB");
            Integer dbid = null;
            // The caller's storage server id is used only when the factory confirms that database
            // exists and accepts tenants; otherwise the factory chooses one.
            if (storageServerId != null && eventDBContextFactory.validateEventDBExistsAndIsAcceptingTenants(prefix, storageServerId)) {
                dbid = storageServerId;
            } else {
                dbid = eventDBContextFactory.getEventDBForNewTenant(prefix);
            }
            if (dbid != null) {
                log.info("Tenant " + dsmContext.getTenantInfo() + " will have " + String.join(",", evtTypesInEvtOnlyDB)
                        + " events stored in events-only db with id " + dbid);
                // Sets the storage id, then one flag per events-only type; for example, prefix
                // "events." and type A give property "events.A" = "1".
                props.setProperty(props.getStorageIDPropertyName(), dbid.toString());
                evtTypesInEvtOnlyDB.forEach(evt -> {
                    props.setProperty(prefix + evt, "1");
                });
            } else {
                // With no database available, no storage id or type flags are set on props.
                log.debug("Some events are configured to go into an events-only DB but no events-only DBs are available");
            }
        }

        // Types are grouped by the properties built above; a null key gets no stored settings and
        // resolves to the DSM context.
        Map<TenantEventStorageProperties, Set<String>> db2type = props.getTenantPropsMap(eventTypes);
        EventContexts ret = new EventContexts();
        for (Map.Entry<TenantEventStorageProperties, Set<String>> db : db2type.entrySet()) {
            if (db.getKey() != null) {
                // The settings are stored before the context is built, so the key properties
                // already hold the generated name, user and password when getIContext uses them.
                setNewTenantDBInfo(db.getKey(), dsmContext.getTenantInfo().getID());
            }
            ret.add(db.getValue(), getIContext(db.getKey(), dsmContext));
        }

        return ret;
    }

    private void setNewTenantDBInfo(TenantEventStorageProperties props, Integer tenantId) throws Exception {
        // Derive the tenant's database settings from the events DB connection properties
        IContext dbContext = eventDBContextFactory.getMainDBContext(props.getStorageID());
        SelectiveEncryptionProperties evtdb = dbContext.getTenantInfo().getProperties();

        // Tenant specific db properties
        String newdb = Persistence1Interface.getDatabaseNameFromProperties(evtdb) + "_" + tenantId;
        String newuser = Persistence1Interface.getDatabaseUserFromProperties(evtdb) + "_" + tenantId;
        // Builds a 20-character password: one leading letter, then 19 letters or digits, all drawn
        // from the shared SecureRandom.
        String newpwd = RandomStringUtils.random(1, 0, 0, true, false, null, PASSWORD_RANDOM)
                + RandomStringUtils.random(19, 0, 0, true, true, null, PASSWORD_RANDOM);
        props.setProperty(props.getStorageNamePropertyName(), newdb);
        props.setProperty(props.getUserPropertyName(), newuser);
        props.setProperty(props.getPasswordPropertyName(), newpwd);

        // Persists the completed properties, including the new password, through the tenant API.
        tenantAPI.setTenantEventDBInfo(tenantId, props);
    }

    /**
     * Passes the prefix through, so callers choose which layout's settings the tenant API deletes.
     */
    public void deleteTenantDBInfo(Integer tenantId, String prefix) throws Exception {
        tenantAPI.deleteTenantEventDBInfo(tenantId, prefix);
    }
}
