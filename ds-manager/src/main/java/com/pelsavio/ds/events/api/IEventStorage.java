package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.UsageInfo;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Storage back end for events. Only runSchemaManager, not the convenience wrapper, needs
 * implementing.
 */
public interface IEventStorage {

    /**
     * Store a list of events synchronously
     */
    void store(List<EventEnvelope> events) throws Exception;

    void startup(List<IContext> contexts) throws Exception;

    void startupForUnitTests(IContext ctx, boolean create) throws Exception;

    void shutdownForUnitTests(IContext ctx, boolean dropStore) throws Exception;

    /**
     * Performs purging and other maintenance work on the store
     */
    void maintainStore(IContext ctx, Map<String, String> maxTimeForPass, BooleanSupplier shouldStop,
        Consumer<Throwable> errorHandler);

    /**
     * Get the current space usage stats
     * @return the UsageInfo object containing the space used by this storage instance
     */
    UsageInfo getSpaceUsage(IContext ctx) throws Exception;

    /**
     * Delete, drop, and recreate tables
     * @param schema argument for storage implementations which use distinctly named schemas for the event storage db
     */
    void resetStore(IContext ctx, String schema) throws Exception;

    /**
     * Notify storage of a broadcast channel. This is to augment underlying handling for a specific channel.
     * @param channel the id of the channel
     * @param details options specific to a channel type
     * @return true if the notification was handled, false otherwise
     */
    boolean notifyChange(IContext ctx, String channel, String ... details) throws Exception;

    /**
     * Get the storage's requested properties
     *
     * @return a map of each property name to the property <name,value> pairs for that module
     */
    Map<String, Map<String, String>> getEventStorageProperties(IContext ctx, String... propertyNames) throws Exception;

    /**
     * Run the DDL needed to ensure the DB schema is current.  This method
     * encapsulates runSchemaManager(SchemaManagerParameters, IContext).
     *
     * @param reset if tables should be deleted if they unexpectedly exist
     */
    public default boolean runSchemaManger(boolean reset, boolean useSchemaCache,
                                           boolean actuallyUpdate, List<String> ddlSql, List<String> rollbackDdlSql,
                                           SchemaManager.SchemaManagerNotificationHandler notifHandler, IContext ctx) throws Exception {
        SchemaManager.SchemaManagerParameters parms = new SchemaManager.SchemaManagerParameters();
        parms.reset = reset;
        parms.useSchemaCache = useSchemaCache;
        parms.actuallyUpdate = actuallyUpdate;
        parms.ddlSql = ddlSql;
        parms.rollbackDdlSql = rollbackDdlSql;
        parms.notifHandler = notifHandler;
        return runSchemaManager(parms, ctx);
    }

    /**
     * Run the DDL needed to ensure the DB schema is current.
     */
    public boolean runSchemaManager(SchemaManager.SchemaManagerParameters parameters, IContext ctx) throws Exception;

    /**
     * Fills the given List with the statements needed to create partitions.
     * The default is a no-op that returns false.
     */
    public default boolean getPartitionCreationStatements(Instant asOf, long leadTimeMs, List<String> ddlSql,
                                                          IContext ctx) throws Exception {
        // Leaves ddlSql untouched and reports that no statements were added.
        return false;
    }

    /**
     * Write an xml dump of the events db contents for the given tenant id
     */
    void storeDump(IContext context, int tenantId, XMLWriter writer) throws Exception;

    /**
     * Calculate any mapping required in copying between the two given schemas.
     * The default returns an empty map.
     */
    public default Map<String, Map<String, String>> mapSchemaNames(String versionA, String versionB) {
        // The returned map is immutable; callers must not add to it.
        return Collections.emptyMap();
    }

    /**
     * Creates a History Object.
     *
     * @param type      type of the event (except payloadlog)
     * @param eventPK   primary key of the event
     * @param objParams Object parameters
     * @param session   Current session
     */
    void createHistoryObject(EventType type, Number eventPK, HistoryObjectParameters objParams,
                             ITNSession session) throws Exception;

    /**
     * Initialize a new tenant's event storage, if applicable for this storage type
     */
    void newTenant(IContext context) throws Exception;

    /**
     * Creates the events database.
     */
    void createEventsDb(IContext context, String cloudAccountId) throws Exception;

	/**
	 * Same as createEventsDb, but the server ID of the cloudAccount is explicitly passed in.
	 */
    void createEventsDbWithServer(IContext context, String cloudAccountId, Integer serverId) throws Exception;

	/**
     * Drops all schema objects in the events DB.
     */
    public default void deleteStore(ITenantInfo tenantInfo) throws Exception {
        // Uses "events." as the prefix for which objects to drop.
        deleteStore(tenantInfo, "events.");
    }

    /**
     * Drops matching schema objects from the events DB.
     */
    public void deleteStore(ITenantInfo tenantInfo, String namePrefix) throws Exception;

	/**
	 * Get the pruning info per tenant's event storage
	 */
	public Map<String, PruningInformation> getPruningInfo(IContext ctx) throws Exception;

    /**
     * Update current sequence values after a bulk copy.
     */
    void updateSequenceValues(final Integer tenantId, final Map<EventType, Number> sequenceValues) throws Exception;
}
