/*
 * Upgrades the event-storage database schema for a list of tenant contexts, choosing one of two
 * paths per tenant by a feature flag. Flagged tenants go to an ISchemaUpgrader that calls back
 * into this class to get each tenant's contexts, decide whether it needs an upgrade and record the
 * new version afterwards. Other tenants each become one job run by ConcurrentUtilities; each job
 * runs SchemaManager on every event context, capturing the issued and rollback SQL in a shared
 * EventsUpgradeInfo, and replays the rollback SQL when the job fails. The upgradeConcUtils field
 * is shared: the run method sets it and failing jobs may stop it. After the jobs, any failed
 * tenant produces a summary log and an IllegalStateException.
 */
package com.pelsavio.ds.events.db;

import static com.pelsavio.ds.events.db.EventStorageDB.getEventPersistentObjectArray;
import static com.pelsavio.ds.events.db.EventStorageDB.getRegisteredClassesTypes;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.SchemaManager.SchemaManagerParameters;
import com.pelsavio.ds.events.api.ISettingsProvider;
import com.pelsavio.ds.events.component.ChangeLogPeer;
import com.pelsavio.ds.events.db.PersistenceProvider.EventContext;
import com.pelsavio.ds.events.db.PersistenceProvider.EventContexts;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.concurrent.ConcurrentUtilities;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;
import com.pelsavio.persistence1.api.schemaupgrade.ISchemaUpgrader;
import com.pelsavio.persistence1.api.schemaupgrade.ParallelSchemaUpgraderBuilder;
import com.pelsavio.persistence1.api.schemaupgrade.SchemaUpgradeException;
import com.pelsavio.persistence1.concurrent.ContextCallback;
import com.pelsavio.persistence1.concurrent.ContextRunnable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the underlings of the DB storage of ds-events. We have 1 set of tables per DS tenant. 
 */
class EventStorageUpgraderDB {
    
    private static Logger log = LoggerFactory.getLogger(EventStorageUpgraderDB.class);
    private final ISettingsProvider settingsProvider;
    private final PersistenceProvider persistenceProvider;
    private final IFeatureFlagClient featureFlagClient;
    private final ISchemaUpgrader schemaUpgraderService;
    /**
     * Thread count for the parallel upgrader only; the other path reads its own count from tenant
     * settings.
     */
    private final int defaultThreadCount = 8;
    
    public EventStorageUpgraderDB(ISettingsProvider settingsProvider, PersistenceProvider persistenceProvider, IFeatureFlagClient featureFlagClient) {
        this.settingsProvider = settingsProvider;
        this.persistenceProvider=persistenceProvider;
        this.featureFlagClient = featureFlagClient;
        // The built upgrader holds method references to this instance, so its callbacks read this
        // object's provider and flag client fields.
        this.schemaUpgraderService = createParallelSchemaUpgrader();
    }

    /**
     * Lets the caller supply the upgrader instead of building one with
     * createParallelSchemaUpgrader.
     */
    public EventStorageUpgraderDB(ISettingsProvider settingsProvider, PersistenceProvider persistenceProvider, IFeatureFlagClient featureFlagClient, ISchemaUpgrader schemaUpgraderService) {
        this.settingsProvider = settingsProvider;
        this.persistenceProvider = persistenceProvider;
        this.featureFlagClient = featureFlagClient;
        this.schemaUpgraderService = schemaUpgraderService;
    }

    private ISchemaUpgrader createParallelSchemaUpgrader() {
        ParallelSchemaUpgraderBuilder builder = new ParallelSchemaUpgraderBuilder();
        // Wires the per-tenant hooks: contexts come from
        // buildPersistentObjectContextListFromTenant, shouldTenantUpgrade filters tenants, and
        // updateTenantVersion runs after each tenant's upgrade.
        return builder.withServiceName("ds-events")
                .withContextProvider(this::buildPersistentObjectContextListFromTenant)
                .withSchemaCache(true)
                .withThreadCount(defaultThreadCount)
                .withUpgradeCondition(this::shouldTenantUpgrade)
                .withPostUpgradeTask(this::updateTenantVersion)
                .build();
    }


    protected List<IPersistentObjectContext> buildPersistentObjectContextListFromTenant(Integer tenantId) {
        List<IPersistentObjectContext> persistentObjectContexts = null;
        try {
            // Asks for a context for every class key in EventStorageDB.classMap and copies the
            // result into a new ArrayList, so the caller gets a list it can modify.
            persistentObjectContexts = new ArrayList<>(persistenceProvider.getEventContexts(tenantId, EventStorageDB.classMap.keySet()).getAll());
        } catch (SQLException e) {
            // The checked SQLException is wrapped because the provider hook cannot throw it; the
            // message carries the tenant id.
            throw new IllegalStateException(String.format("Error building a list of context for tenant %d", tenantId), e);
        }
        return persistentObjectContexts;
    }

    /**
     * Returns true when no version is stored (null) or the stored version differs in any way from
     * the build version, not only when it is older; for example stored "2.1" against build "2.1"
     * gives false. A read failure is logged and yields false, so that tenant is skipped instead of
     * failing the run.
     */
    protected boolean shouldTenantUpgrade(int tenantId) {
        // in dev, lets just always assume we need to perform upgrades just to stay safe.
        if(ChangeLogPeer.instance().isDeveloper()) {
            return true;
        }
        boolean runUpgrade = false;
        // The connection is opened on the ChangeLog context only, where the installed version is
        // kept, and is closed by try-with-resources.
        try (ITNConnection con = persistenceProvider.getEventContextByTenantId(tenantId, ChangeLog.class.getSimpleName()).beginConnection()){
            String oldVersion = ChangeLogPeer.instance().getLastInstalledVersion(con);
            if (oldVersion == null || oldVersion.compareTo(ChangeLogPeer.instance().getBuildVersion()) != 0) {
                runUpgrade = true;
            }
        } catch (SQLException e) {
            log.error("Error determining if tenant {} should perform a schema upgrade. Skipping upgrade for that tenant.", tenantId, e);
        }
        return runUpgrade;
    }

    protected void updateTenantVersion(int tenantId) {
        try (ITNConnection con = persistenceProvider.getEventContextByTenantId(tenantId, ChangeLog.class.getSimpleName()).beginConnection()){
            // Stores the current build version so the next shouldTenantUpgrade call for this
            // tenant sees an equal version and returns false.
            ChangeLogPeer.instance().setLastInstalledVersion(con);
        } catch (SQLException e) {
            // A failure here is only logged; the upgrade already done for the tenant is not
            // treated as failed.
            log.error("Error updating tenant {} schema version", tenantId, e);
        }
    }

    /**
     * Upgrades the tables and columns of the ds-events tables.
     * Upgrades the tables for all tenants contained within the contexts parameter.
     * @param contexts List of tenants whose tables will need to be upgraded
     * @throws SchemaUpgradeException
     */
    public void upgradeStore(List<IContext> contexts) throws SchemaUpgradeException {
        // Uses "events." as the table prefix.
        upgradeStore(contexts, "events.");
    }

    /**
     * Upgrades the tables and columns of the ds-events tables.
     * Upgrades the tables for all tenants contained within the contexts parameter.
     * @param contexts List of tenants whose tables will need to be upgraded
     * @param prefix Prefix that will be added in front of each table that needs to be created when doing the upgrade
     * @throws SchemaUpgradeException
     */
    public void upgradeStore(List<IContext> contexts, String prefix) throws SchemaUpgradeException {
        if(contexts == null) {
            // A null list is rejected outright, while null entries in the list are dropped on the
            // next line.
            throw new IllegalArgumentException(buildErrorMsg("Received a null list of contexts, skipping the ds-events startup"));
        }
        // Removes the nulls in place, so the caller's list must be modifiable and is changed by
        // this call.
        contexts.removeAll(Collections.singleton(null));
        // groupingBy only creates keys that occur, so get(true) or get(false) may return null; for
        // example, three unflagged tenants give {false=[...]} and get(true) is null. Both run
        // methods treat null as empty.
        Map<Boolean, List<IContext>> contextsPerSchemaUpgradeService = groupContextsBySchemaUpgradeService(contexts);
        // Flagged tenants run first; if this throws SchemaUpgradeException, the unflagged tenants
        // are not processed.
        runP1SchemaUpgrader(contextsPerSchemaUpgradeService.get(true));
        runDsEventsSchemaUpgrader(contextsPerSchemaUpgradeService.get(false), prefix);
    }

    private Map<Boolean, List<IContext>> groupContextsBySchemaUpgradeService(List<IContext> contextsToUpgrade) {
        return contextsToUpgrade.stream().collect(Collectors.groupingBy(this::featureFlag));
    }

    private boolean featureFlag(IContext context) {
        // false is passed as the default value, so unflagged tenants take the per-tenant job path.
        return featureFlagClient.boolVariation(DsEventsFeatureFlags.USE_P1_SCHEMA_UPGRADER.getKey(), context.getTenantInfo().getID(), false);
    }

    private void runP1SchemaUpgrader(List<IContext> contexts) throws SchemaUpgradeException {
        if (CollectionUtils.isEmpty(contexts)){
            return;
        }
        String oldVersion = null;
        // The old version is read from the first tenant only and then passed as the old version
        // for every tenant in this call.
        try (ITNConnection con = persistenceProvider.getEventContextByTenantId(contexts.get(0).getTenantInfo().getID(), ChangeLog.class.getSimpleName()).beginConnection()) {
            oldVersion = ChangeLogPeer.instance().getLastInstalledVersion(con);
        } catch (SQLException e) {
            // On SQLException oldVersion stays null and the upgrade proceeds with it.
            log.debug("Unable to get the old schema version from events DB. We are likely doing a fresh install.");
        }
        schemaUpgraderService.upgradeSchema(convertListContextToSetInteger(contexts),
                oldVersion,
                ChangeLogPeer.instance().getBuildVersion());
    }

    private Set<Integer> convertListContextToSetInteger(List<IContext> contexts) {
        // Collecting to a Set merges any contexts that share a tenant id into one entry.
        return contexts.stream().map(context -> context.getTenantInfo().getID()).collect(Collectors.toSet());
    }

    /**
     * Replaceable through setEventsSchemaUpgrader; every job callback reads this field when it
     * runs.
     */
    private EventsSchemaUpgrader schemaUpgrader = new EventsSchemaUpgrader();
    /**
     * Set at each run of runDsEventsSchemaUpgrader and read by failure handlers to stop the
     * remaining work.
     */
    private ConcurrentUtilities upgradeConcUtils;

    private static final String UPGRADE_PREFIX = "DS-Events upgrade: ";
    private static final String UPGRADE_FAILURE_PREFIX = UPGRADE_PREFIX + "Failure detected: ";
    
    /**
     * Applies the schema for one event context and replays rollback SQL; one shared instance
     * serves all worker threads.
     */
    class EventsSchemaUpgrader {
        void upgradeSchemaForContext(EventContext context,
                                       List<String> rollbackSqls,
                                       EventsUpgradeNotifier notifier) throws Exception {
            
            SchemaManagerParameters params = new SchemaManagerParameters();
            // The same list object is later given to applyRollbackStatementsForContext when this
            // tenant's job fails.
            params.rollbackDdlSql = rollbackSqls;
            params.actuallyUpdate = true;
            params.useSchemaCache = true;
            params.notifHandler = notifier;
            // Builds the persistent-object array from only the classes of this context and runs
            // against that context's connection source.
            SchemaManager.run(getEventPersistentObjectArray(context.getClasses()), params, context.getContext());
        }

        void applyRollbackStatementsForContext(EventContext context, List<String> rollbackSqls) throws SQLException {
            // Opens a fresh connection for the rollback and closes it afterwards; a SQLException
            // propagates to the failure handler, which records the tenant as a failed rollback.
            try (ITNConnection eventCon = context.getContext().beginConnection()){
                PersistentPeer.runStatements(rollbackSqls, eventCon.getPersistenceInstance().getDBInstance(), null, null, eventCon);
            }
        }
    }
    
    /**
     * Collects every command SchemaManager reports as started into the list given to it, which the
     * job stores per context so failure logs can show the queries.
     */
    class EventsUpgradeNotifier implements SchemaManager.SchemaManagerNotificationHandler {
        private List<String> sqlList;

        EventsUpgradeNotifier(List<String> sqlList) {
            super();
            this.sqlList = sqlList;
        }

        /**
         * Scan progress is ignored.
         */
        @Override
        public void tableScanned(int tenantID, ScanPhase phase,
                String tableName, int index, int count) {
            
        }

        @Override
        public void notifyCmdStart(int tenantID, String command) {
            // Recording on start rather than on completion keeps a command in the list even when
            // its completion reports an error.
            sqlList.add(command);
        }

        /**
         * Completion and error details are ignored here; failures reach the job through the
         * exception from SchemaManager.run.
         */
        @Override
        public void notifyCmdDone(int tenantID, String command,
                boolean errorOccured, String errorMessage) {
            
        }
        
    }
    
    /**
     * Shared by all jobs of one run, which execute on several threads, hence the atomic counters
     * and concurrent collections.
     */
    private class EventsUpgradeInfo {
        final AtomicInteger failureCounter = new AtomicInteger(0);
        final Queue<Integer> failedTenantIds = new ConcurrentLinkedQueue<>();
        final Queue<Integer> failedRollbackTenantIds = new ConcurrentLinkedQueue<>();
        final ConcurrentHashMap<Integer, Map<EventContext, List<String>>> upgradeSqlsPerTenant = new ConcurrentHashMap<>();
        final ConcurrentHashMap<Integer, Map<EventContext, List<String>>> rollbackSqlsPerTenant = new ConcurrentHashMap<>();
        /**
         * Counts every tenant whose job finished, including those that needed no upgrade.
         */
        final AtomicInteger successfulUpgradeCount = new AtomicInteger(0);
        final AtomicInteger noUpgradeCount = new AtomicInteger(0);
        final int threads;
        final int totalTenantCount;
        final long start = System.currentTimeMillis();
        
        EventsUpgradeInfo(List<IContext> contexts) {
            // Set the number of threads according to the settings of the first tenant
            this.threads = contexts.isEmpty() ? 8 : settingsProvider.getIntSetting("settings.configuration.numberOfThreadsForDsEventsSchemaUpgrade", 8, contexts.get(0));
            this.totalTenantCount = contexts.size();
        }
        
        long getUpgradeTime() {
            return System.currentTimeMillis() - start;
        }
        
        /**
         * True when some finished tenants were upgraded: 10 finished with 7 skipped gives 10 > 7,
         * true; 10 finished with 10 skipped gives false.
         */
        boolean hadSchemaChanges() {
            return successfulUpgradeCount.get() > noUpgradeCount.get();
        }
    }

    private void runDsEventsSchemaUpgrader(List<IContext> contexts) {
        // Uses "events." as the table prefix.
        runDsEventsSchemaUpgrader(contexts, "events.");
    }

    private void runDsEventsSchemaUpgrader(List<IContext> contexts, String prefix) {
        // Null or empty input does nothing, which covers a missing group from
        // groupContextsBySchemaUpgradeService.
        if (CollectionUtils.isEmpty(contexts)) {
            return;
        }
        EventsUpgradeInfo upgradeInfo = new EventsUpgradeInfo(contexts);
        logInfo("Starting to validate all ds-events tables. totaltenantcount=" + upgradeInfo.totalTenantCount);
        // All jobs go in one bucket, run with the thread count taken from settings.
        upgradeConcUtils = new ConcurrentUtilities(upgradeInfo.threads, buildRunnables(contexts, upgradeInfo, prefix));
        upgradeConcUtils.start();
        // Any tenant recorded by handleOperationFailure makes the whole call fail after the errors
        // are summarised.
        if (upgradeInfo.failedTenantIds.isEmpty() == false) {
            logUpgradeErrors(upgradeInfo);
            throw new IllegalStateException(buildErrorMsg("Got at least 1 upgrade failure for ds-events. See errors above for more info."));
        } 
        String upgradeMessage;
        if (upgradeInfo.hadSchemaChanges()) {
            upgradeMessage = "Done upgrading all ds-events tables.";
        } else {
            upgradeMessage = "Done validating all ds-events tables. No changes were made.";
        }
        logInfo(upgradeMessage + " timetaken=\"" + upgradeInfo.getUpgradeTime() + " ms\"");
    }

    private Collection<Collection<Runnable>> buildRunnables(List<IContext> contexts, EventsUpgradeInfo upgradeInfo) {
        return buildRunnables(contexts, upgradeInfo, "events.");
    }

    private Collection<Collection<Runnable>> buildRunnables(List<IContext> contexts, EventsUpgradeInfo upgradeInfo, String prefix) {
        // Each context becomes one ContextRunnable whose callback owns two maps, created once per
        // tenant, holding the SQL issued per event context.
        Collection<Runnable> runnables = contexts
                .stream()
                .map(c -> new ContextRunnable(c, new ContextCallback() {

                    Map<EventContext, List<String>> upgradeSqlsPerCtxt = new HashMap<>();
                    Map<EventContext, List<String>> rollbackSqlsPerCtxt = new HashMap<>();
                    
                    @Override
                    public void run(IContext c) throws Exception {

                        // A null context is logged and skipped; it counts neither as success nor
                        // failure, so the progress count never reaches the total.
                        if(c == null) {
                            logError("Received a null context from DSM. Skipping the " +
                                    "ds-events startup for that context.", null);
                            return;
                        }
                        
                        long start = System.currentTimeMillis();
                        Integer tid = c.getTenantInfo().getID();
                        // Registered before any work so the error summary can find this tenant's
                        // queries even when the upgrade fails midway.
                        upgradeInfo.upgradeSqlsPerTenant.put(tid, upgradeSqlsPerCtxt);
                        upgradeInfo.rollbackSqlsPerTenant.put(tid, rollbackSqlsPerCtxt);
                        EventContexts evtContexts = persistenceProvider.getEventContexts(c, getRegisteredClassesTypes(), prefix);
                        // Garbage collector, go clean the context, please
                        c = null;
                        
                        boolean installedOrUpgraded = false;
                        String oldVersion;
                        String newVersion = ChangeLogPeer.instance().getBuildVersion();
                        // Upgrade is needed when the stored version is null (fresh install) or
                        // differs from the build version.
                        try (ITNConnection con = evtContexts.getContext(ChangeLog.class.getSimpleName()).beginConnection()) {
                            oldVersion = ChangeLogPeer.instance().getLastInstalledVersion(con);
                            if(oldVersion == null) {
                                installedOrUpgraded = true;
                            } else if(oldVersion.compareTo(newVersion) != 0) {
                                installedOrUpgraded = true;
                            }
                        }

                        // in dev, lets just always assume we need to perform upgrades just to stay safe.
                        if(!ChangeLogPeer.instance().isDeveloper() && !installedOrUpgraded) {
                            upgradeInfo.noUpgradeCount.incrementAndGet();
                            
                        } else {

                            // Each event context gets fresh lists registered before its upgrade
                            // starts, so partially collected SQL is available to the failure
                            // handler.
                            for (EventContext ctxt : evtContexts.getAll()) {

                                List<String> upgradeSqls = new ArrayList<>();
                                List<String> rollbackSqls = new ArrayList<>();
                                
                                upgradeSqlsPerCtxt.put(ctxt, upgradeSqls);
                                rollbackSqlsPerCtxt.put(ctxt, rollbackSqls);
                                
                                EventsUpgradeNotifier notifier = new EventsUpgradeNotifier(upgradeSqls);
                                
                                schemaUpgrader.upgradeSchemaForContext(ctxt,
                                        rollbackSqls,
                                        notifier);
                            }
                            
                            // Once the upgrade succeeds, we set the latest version.
                            try (ITNConnection con = evtContexts.getContext(ChangeLog.class.getSimpleName()).beginConnection()){
                                // Reached only after every context upgraded without throwing.
                                ChangeLogPeer.instance().setLastInstalledVersion(con);
                            }
                        }
                        // Runs for both the skipped and the upgraded case.
                        int count = upgradeInfo.successfulUpgradeCount.incrementAndGet();
                        // Resetting on each success means only failures with no success in between
                        // count toward the stop threshold; with 8 threads, the ninth such failure
                        // gives 9 > 8 and stops the run.
                        upgradeInfo.failureCounter.set(0);
                        String upgradeKeyword = installedOrUpgraded ? "upgrading" : "validating";
                        logInfo("Done " + upgradeKeyword + " ds-events tables for a tenant. " +
                                "tenantid=" + tid + ", " +
                                "progress=(" + count + "/" + upgradeInfo.totalTenantCount + "), " +
                                "timetaken=\"" + (System.currentTimeMillis() - start) + " ms\"");
                        
                    }

                    @Override
                    public void handleOperationFailure(IContext c, Exception e) {
                        
                        // Marks the tenant failed first, so the run ends with an exception whether
                        // or not the rollback works.
                        Integer tenantId = c.getTenantInfo().getID();
                        upgradeInfo.failedTenantIds.add(tenantId);
                        
                        StringBuilder msg = new StringBuilder()
                                .append("Unable to upgrade schema for a tenant. Rolling back changes for that tenant. ")
                                .append("tenantid=").append(tenantId).append(", ")
                                .append("queries=");
                        // Logs every query issued for this tenant so far, across all of its event
                        // contexts.
                        for(Map.Entry<EventContext, List<String>> entry : upgradeSqlsPerCtxt.entrySet()) {
                            for(String query : entry.getValue()) {
                                msg.append(System.lineSeparator()).append(query);
                            }
                        }
                        logError(msg.toString(), e);
                        if (upgradeInfo.failureCounter.incrementAndGet() > upgradeInfo.threads) {
                            // Stopping happens before this tenant's rollback, which still runs
                            // below.
                            upgradeConcUtils.stop();
                        }

                        // Each context is rolled back separately, so one failing rollback does not
                        // skip the others.
                        for(Map.Entry<EventContext, List<String>> entry : rollbackSqlsPerCtxt.entrySet()) {
                            try {
                                schemaUpgrader.applyRollbackStatementsForContext(entry.getKey(), entry.getValue());
                            } catch (SQLException e1) {
                                // The tenant is added once per failing context and can appear more
                                // than once in this queue.
                                upgradeInfo.failedRollbackTenantIds.add(tenantId);
                                msg = new StringBuilder()
                                        .append("Error while rolling back changes for a tenant. ")
                                        .append("tenantid=")
                                        .append(tenantId)
                                        .append(", ")
                                        .append("queries=");
                                for(String query : entry.getValue()) {
                                    msg.append(System.lineSeparator()).append(query);
                                }
                                logError(msg.toString(), e1);
                            }
                        }
                    }

                }))
                .collect(Collectors.toList());
        Collection<Collection<Runnable>> runnableBuckets = new ArrayList<>();
        runnableBuckets.add(runnables);
        return runnableBuckets;
    }
    
    /**
     * Every info line carries the "DS-Events upgrade: " prefix.
     */
    private void logInfo(String toLog) {
        log.info(UPGRADE_PREFIX + toLog);
    }

    /**
     * The exception is passed to the logger only when present, so null gives a message-only log
     * line.
     */
    private void logError(String toLog, Exception e) {
        if (e != null) {
            log.error(buildErrorMsg(toLog), e);
        } else {
            log.error(buildErrorMsg(toLog));
        }
    }

    /**
     * Error messages carry both the upgrade prefix and "Failure detected: ".
     */
    private String buildErrorMsg(String msg) {
        return buildMsg(UPGRADE_FAILURE_PREFIX, msg);
    }

    private String buildMsg(String prefix, String msg) {
        return prefix + msg;
    }

    /**
     * Builds one summary for the whole run: the failed tenant ids, then each distinct query with
     * the number of failed tenants that issued it; two tenants issuing the same ALTER statement
     * give "2: ALTER ...". HashMap iteration gives no fixed order for the queries.
     */
    private void logUpgradeErrors(EventsUpgradeInfo upgradeInfo) {
        Map<String, Integer> upgradeQueriesCount = new HashMap<>();
        Map<EventContext, List<String>> tenantUpgradeSqls;
        for(Integer tenantId : upgradeInfo.failedTenantIds) {
            tenantUpgradeSqls = upgradeInfo.upgradeSqlsPerTenant.get(tenantId);
            for(Map.Entry<EventContext, List<String>> entry : tenantUpgradeSqls.entrySet()) {
                for(String query : entry.getValue()) {
                    upgradeQueriesCount.merge(query, 1, Integer::sum);
                }
            }
        }

        StringBuilder msg = new StringBuilder();
        msg.append("All of the following tenants failed to upgrade:").append(System.lineSeparator());
        msg.append(upgradeInfo.failedTenantIds.toString()).append(System.lineSeparator());
        msg.append("Here is a summary of all the upgrade queries that were run and that failed:");
        for(Map.Entry<String, Integer> entry : upgradeQueriesCount.entrySet()) {
            msg.append(System.lineSeparator())
                .append(entry.getValue())
                .append(": ")
                .append(entry.getKey());
        }

        // The rollback section is added only when at least one rollback failed and counts rollback
        // queries the same way.
        if(!upgradeInfo.failedRollbackTenantIds.isEmpty()) {
            Map<String, Integer> rollbackQueriesCount = new HashMap<>();
            Map<EventContext, List<String>> tenantRollbackSqls;

            for(Integer tenantId : upgradeInfo.failedRollbackTenantIds) {
                tenantRollbackSqls = upgradeInfo.rollbackSqlsPerTenant.get(tenantId);
                for(Map.Entry<EventContext, List<String>> entry : tenantRollbackSqls.entrySet()) {
                    for(String query : entry.getValue()) {
                        rollbackQueriesCount.merge(query, 1, Integer::sum);
                    }
                }
            }

            msg.append("All of the following tenants failed to upgrade and also failed their rollback:").append(System.lineSeparator());
            msg.append(upgradeInfo.failedRollbackTenantIds.toString()).append(System.lineSeparator());
            msg.append("Here is a summary of all the rollback queries that were run and that failed:");
            for(Map.Entry<String, Integer> entry : rollbackQueriesCount.entrySet()) {
                msg.append(System.lineSeparator())
                        .append(entry.getValue())
                        .append(": ")
                        .append(entry.getKey());
            }
        }

        // Logged as a single error line without an exception.
        logError(msg.toString(), null);
    }

    /**
     * Replaces the helper used by job callbacks that run after this call.
     */
    void setEventsSchemaUpgrader(EventsSchemaUpgrader upgrader) {
        schemaUpgrader = upgrader;
    }
}
