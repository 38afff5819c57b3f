/*
 * Copies integrity-monitoring data from an agent into the manager database during a host update
 * job. retrieveLogs first syncs new agent entities and their attributes in batches through
 * getIntegrityEntitys. When the collect setting is above zero, it then runs passes of event
 * collection. Each pass follows the same chain: fetchLogs converts agent events into JSON events
 * using the stored entities, the publishers publish them, postPublishActions advances the host's
 * event cursor and counters, and deleteOldEntites retires entities. Entity writes are guarded by a
 * ConcurrentEntityAccessManager lock unless the host asks to bypass it.
 * updateHostFromAgentDatabase resets the host's entity state when the agent's database GUID
 * changes.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.protocol.objects.Database;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.JobMetrics;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.util.AuditUtilities;
import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.ConcurrentEntityAccessManager;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.protocol.objects.AgentEntity;
import com.pelsavio.ds.integrity.core.protocol.objects.AgentEntityAttribute;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegrityEvent;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegrityProtocolObjectFactory;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegritySessionUtilities;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.Attribute2Peer;
import com.pelsavio.ds.integrity.db.BaselineEntity;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.EntityPeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.metrics.IMBaselineSyncTelemetryEvent;
import com.pelsavio.ds.integrity.util.IntegrityCounterTracker;
import com.pelsavio.ds.integrity.util.tes.TrustedBaselineFacade;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.events.IEventConverter;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.publish.IJsonEventPublisher;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.telemetry.QueryTelemetryEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Integrity log retriever for the host updater. Its only instance state is the event converter.
 * Per-host state is carried by the Host parameters and their IntegrityHost extensions, whose
 * cursors (LastAgentEntityID and LastAgentIntegrityEventID) decide where each agent query resumes.
 */
public class IntegrityHostUpdaterGetLogs extends HostUpdaterCommandGetLogs.HostLogRetriever {

    protected static final Log log = LogFactory.getLog(IntegrityHostUpdaterGetLogs.class);

    /**
     * Used only by fetchLogs, which passes it one parameter map per converted agent event and
     * receives a JSONEvent back.
     */
    private IEventConverter converter;

    /**
     * Telemetry reason sent by acquireEntityLock when the lock manager returns null without
     * throwing, which is kept apart from the exception-based reasons.
     */
    static final String REASON_NULL_LOCK = "null_lock";

    /**
     * The converter is stored as given; fetchLogs dereferences it for every event that is not
     * superseded.
     */
    public IntegrityHostUpdaterGetLogs(IEventConverter converter) {
        this.converter = converter;
    }
    
    /**
     * Returns true only when both checks pass: the IM feature is licensed and active for the host
     * in this context, and the cached agent version is at least the one that supports system
     * integrity.
     */
    @Override
    public boolean isFeatureSupportedOnHost(Host stateHost, Context context) {
        return stateHost.featureLicenseActiveAndCapable(IntegrityPluginConstants.IM, context) && 
               stateHost.agentVersionAtLeastCached(IntegrityPluginConstants.agentVersionSupportingSystemIntegrity);
	}

    /**
     * Returns true unconditionally; there is no per-host decision.
     */
    @Override
    public boolean fetchRequiresDatabaseSynch() {
        return true;
    }

    @Override
    public ModuleCode getModuleCode() {
        return IntegrityPluginConstants.IM;
    }

    @Override
    public String getEventType() {
        return EventType.INTEGRITY.toString();
    }

    /**
     * Value the agent reports as its database GUID when that database is not ready. A match makes
     * updateHostFromAgentDatabase return SKIP before it reads or changes the host.
     */
    private static final String DATABASE_GUID_NOTREADY = "00000000-0000-0000-0000-000000000000";

    /**
     * Entities are synced before events on purpose. fetchLogs finds the manager rows for an
     * event's entities by querying on AgentEntityID. Any entity not yet stored would come back
     * null, and the event would then be converted without its baseline entity or attributes.
     */
    @Override
    protected void retrieveLogs(HostUpdaterJob job, Host stateHost, Host configurationHost,
            int origin, int hostAssetValue, int maxPasses, List<IJsonEventPublisher> publishers) throws Exception {
        // When true, both the entity sync and the per-pass deletions run without taking the
        // ConcurrentEntityAccessManager lock.
        boolean bypassLocks = stateHost.getRequiresLogFetch();
        // Called before any telemetry is built, because the builders below read
        // job.getHost().getSummaryAgentReportedHostType().
        job.getHost().populatePlatformSummaryFields(null);
        // The state host holds the cursors and timestamps that are updated and saved. The
        // configuration host provides the settings, the security profile and the host ID stamped
        // on events and baseline rules. Both casts assume the extension is an IntegrityHost.
        IntegrityHost stateIntegrityHost = (IntegrityHost) stateHost.getExtension(IntegrityPluginConstants.NAMESPACE);
        IntegrityHost configurationIntegrityHost = (IntegrityHost) configurationHost
                .getExtension(IntegrityPluginConstants.NAMESPACE);
        // Runs its own connection, lock and transactions, and returns normally even when it could
        // not get the lock, so event collection below still runs in that case.
        getIntegrityEntitys(job, stateIntegrityHost, configurationIntegrityHost, bypassLocks);

        CommandProtocolSession protocolSession = job.getSession();
        Integer stateHostID = stateIntegrityHost.getHostID();
        Integer configurationHostID = configurationIntegrityHost.getHostID();
        Integer securityProfileID = configurationIntegrityHost.getSecurityProfileID();

        // These defaults survive a settings failure. If the first load throws, collectSetting
        // stays 0 and no events are fetched. If only the second load throws, collection runs with
        // 500 events per pass.
        int maxPerPass = 500;
        int collectSetting = 0;
        List<Integer> eventNumPerBatch = new ArrayList<Integer>();
        try {
            // The inheritance chain is passed to each setting load so that a value can come from
            // the host or from its security profile chain.
            List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, job.context);

            // if collect setting greater than 0, retrieve the correct number of integrity events

            collectSetting = Settings.loadHostSettingWithSecurityProfile(IntegritySettingHidden.collectFullIntegrityEvents, configurationHostID,
                    securityProfileChain, job.context).getValueAsInt();

            // Inherited helper; it also receives a separate T0 override setting alongside the
            // normal per-pass maximum.
            maxPerPass = loadMaxEventsPerPass(IntegritySettingHidden.maxIntegrityEventsPerPass,
                    IntegritySettingHidden.maxIntegrityEventsPerPassT0Override, configurationHostID, securityProfileChain, job.context);

        } catch (SQLException e) {
            // The SQLException is logged and swallowed, so the method continues with whatever
            // values were loaded before the failure.
            log.error("Exception caught loading integrity event settings.", e);
        }

        // A zero or negative collect setting skips event collection entirely. Only the entity sync
        // above has run in that case.
        if (collectSetting > 0) {
            // One connection is shared by every pass for fetching, publishing, saving and
            // deleting, and try-with-resources closes it when the loop ends or throws.
            try(TNConnection connection = job.context.beginConnection()) {
                int pass = 0;
                boolean finished = false;
                // The loop stops in three ways: an empty batch, a short batch, or the pass cap.
                // The cap is checked after the increment, so with maxPasses 3 up to four passes
                // run: pass becomes 4 and 4 > 3 breaks.
                while (!finished) {
                    // Fresh lists are created for each pass so that publishing and deletion only
                    // ever see that pass's batch.
                    List<JSONEvent> events = new ArrayList<JSONEvent>();
                    List<IntegrityEvent> supersededEvents = new ArrayList<IntegrityEvent>();
                    List<Long> entitiesToRemoveFromBaseline = new ArrayList<Long>();
                    // Returns the highest event ID seen in this batch, or the starting cursor when
                    // none is higher. It is never null on this path.
                    Long lastAgentEventId = fetchLogs(protocolSession, events, supersededEvents, entitiesToRemoveFromBaseline,
                            stateIntegrityHost, configurationIntegrityHost, hostAssetValue, maxPerPass, origin, connection);
                    // An empty batch ends collection before publishing. postPublishActions is then
                    // skipped too, so the host is not saved on this pass.
                    if (events.isEmpty() && supersededEvents.isEmpty()) {
                        break;
                    }
                    // A batch smaller than the limit means the agent has nothing more. For
                    // example, 320 events plus 10 superseded is below 500, so this pass is
                    // processed and is the last. Superseded events count toward the total, so they
                    // fill batches like any other event.
                    if (events.size() + supersededEvents.size() < maxPerPass) {
                        finished = true;
                    }
                    // A null publisher list is allowed. Conversion, cursor save and deletions
                    // still run, but nothing is published.
                    if (publishers != null) {
                        for (IJsonEventPublisher publisher : publishers) {
                            publisher.publishJsonLogs(events, connection);
                        }
                    }
                    // Runs after publishing. If a publisher throws, the cursor is not advanced,
                    // and the same events are requested again on the next run.
                    postPublishActions(events, lastAgentEventId, job, stateIntegrityHost, configurationIntegrityHost, connection);
                    // deleteOldEntites will create metric for the step
                    deleteOldEntites(supersededEvents, entitiesToRemoveFromBaseline, stateHostID, maxPerPass,
                            bypassLocks, job, connection);
                    pass++;
                    // Only converted events are counted per batch; superseded events are left out
                    // of the statistics.
                    eventNumPerBatch.add(events.size());
                    if (pass > maxPasses) {
                        break;
                    }
                }

                // Inherited helper that receives the per-pass event counts and the tenant ID once
                // all passes are done.
                collectHBEventsStats(eventNumPerBatch, job.context.getTenantInfo().getID());

            } catch (ProtocolException e) {
                log.debug("Error retrieving events from agent with hostId " + stateHost.getHostID(), e);
                throw e;
            }
        }
    }

    /**
     * Makes one agent round-trip and fills the three output lists given by the caller. Events with
     * change code 5 go to supersededEvents. Every other event becomes a JSON event in events, and
     * for change codes other than 1 its was-entity's manager ID is added to
     * entitiesToRemoveFromBaseline. Nothing is written to the database here; only the in-memory
     * state host is touched.
     */
    private Long fetchLogs(CommandProtocolSession protocolSession,
            List<JSONEvent> events, List<IntegrityEvent> supersededEvents,
            List<Long> entitiesToRemoveFromBaseline, IntegrityHost stateHost, IntegrityHost configurationHost,
            int hostAssetValue, int maxPerPass, int origin, TNConnection connection) throws Exception {

        // negative asset values fall back to 1
        if (hostAssetValue < 0) {
            // For example, an asset value of -3 is sent as 1, while 0 and positive values pass
            // through unchanged.
            hostAssetValue = 1;
        }
        // Narrowed to short because that is the type placed in the converter's hostAssetValue
        // parameter.
        short hostAssetValueShort = Integer.valueOf(hostAssetValue).shortValue();
        // A null cursor becomes 0, which asks the agent for events from the beginning.
        Long initialLastAgentIntegrityEventID = new Long(0);
        long initialLastAgentEntityID = 0;
        if (stateHost.getLastAgentIntegrityEventID() != null) {
            initialLastAgentIntegrityEventID = stateHost.getLastAgentIntegrityEventID();
        }
        if (stateHost.getLastAgentEntityID() != null) {
            initialLastAgentEntityID = stateHost.getLastAgentEntityID();
        }

        log.debug("Retrieving Integrity Events with ID above: " + initialLastAgentIntegrityEventID
                + " for hostid " + stateHost.getHostID());
        // The agent is asked for events above the event cursor, with the entity cursor supplied as
        // well, capped at maxPerPass.
        Collection<IntegrityEvent> agentIntegrityEvents = IntegritySessionUtilities.getIntegrityEvents(protocolSession,
                initialLastAgentIntegrityEventID, initialLastAgentEntityID, maxPerPass);
        log.debug("Retrieved " + agentIntegrityEvents.size() + " Integrity Events for hostid " + stateHost.getHostID());
        // Set only on the in-memory object; it is persisted when postPublishActions saves the
        // state host.
        stateHost.setLastAgentCommunication(new Date());

        // Starting from the old cursor means a batch with no higher IDs returns the cursor
        // unchanged.
        Long currentLastAgentIntegrityEventID = initialLastAgentIntegrityEventID;
        // Loaded once per pass and shared by reference in the parameter map of every event.
        Map<Integer, Integer> severityToRankMap = com.pelsavio.ds.integrity.db.IntegrityEventPeer.getSeverityToRankMap(connection);

        // first get all entities and attributes that we are going to process here into maps
        Map<Long, Entity> agentToManagerEntityMap = new HashMap<Long, Entity>();
        Map<Long, List<Attribute2>> managerEntityToAttribute2s = new HashMap<Long, List<Attribute2>>();
        // Two queries for the whole batch, one for entities and one for attributes, replace
        // per-event lookups. Agent IDs with no stored row simply have no key in the map.
        createEntitiesAndAttributesMaps(agentToManagerEntityMap, managerEntityToAttribute2s, agentIntegrityEvents, stateHost.getHostID(), connection);

        for (IntegrityEvent agentEvent : agentIntegrityEvents) {
            // Change code 5 events are not converted. Their was and is entity fields are later
            // read as an inclusive range of agent entity IDs by deleteNotMonitoredEntities.
            if (!Integer.valueOf(5).equals(agentEvent.getChange())) {
                // Either lookup yields null when the event has no ID on that side or no manager
                // row carries that AgentEntityID.
                Entity wasEntity = agentToManagerEntityMap.get(agentEvent.getWasEntity());
                Entity isEntity = agentToManagerEntityMap.get(agentEvent.getIsEntity());
                List<Attribute2> wasAttributes = null;
                List<Attribute2> isAttributes = null;

                // Attributes are looked up only for entities that already have a manager ID;
                // otherwise the list stays null in the baseline parameters.
                if (wasEntity != null && wasEntity.getEntityID() != null) {
                    wasAttributes = managerEntityToAttribute2s.get(wasEntity.getEntityID());
                }

                if (isEntity != null && isEntity.getEntityID() != null) {
                    isAttributes = managerEntityToAttribute2s.get(isEntity.getEntityID());
                }

                // One map per event. The converter reads these keys, so renaming any key changes
                // what toJsonEvent receives.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("tenantID", connection.getTenantInfo().getID());
                params.put("hostAssetValue", hostAssetValueShort);
                params.put("hostID", configurationHost.getHostID());
                params.put("origin", origin);
                params.put("protocolObject", agentEvent);
                params.put("severityToRankMap", severityToRankMap);

                // Nested baseline context for the converter. Any of the four values may be null
                // when an entity was not found.
                Map<String, Object> imBaselineParams = new HashMap<String, Object>();
                imBaselineParams.put("isAttributeList", isAttributes);
                imBaselineParams.put("isEntity", isEntity);
                imBaselineParams.put("wasAttributeList", wasAttributes);
                imBaselineParams.put("wasEntity", wasEntity);
                params.put("imBaselineParams", imBaselineParams);
                events.add(converter.toJsonEvent(params));

                // Any change code other than 1 queues the was-entity's manager ID for removal from
                // the baseline, and change code 1 leaves it in place. An event without a found
                // was-entity queues nothing.
                if (!Integer.valueOf(1).equals(agentEvent.getChange()) && wasEntity != null) {
                    entitiesToRemoveFromBaseline.add(wasEntity.getEntityID());
                }

            } else {
                supersededEvents.add(agentEvent);
            }
            // Keeps the maximum rather than the last ID, so the agent's order does not matter. For
            // example, IDs 101, 99 and 105 leave 105.
            if (agentEvent.getIntegrityEventId() > currentLastAgentIntegrityEventID) {
                currentLastAgentIntegrityEventID = agentEvent.getIntegrityEventId();
            }
        }
        return currentLastAgentIntegrityEventID;
    }

    /**
     * Fills the two caller-owned maps. The first maps agent entity ID to manager Entity for this
     * host. The second maps manager EntityID to that entity's Attribute2 rows. Both maps stay
     * empty when no event names an entity.
     */
    private void createEntitiesAndAttributesMaps(Map<Long, Entity> agentToManagerEntityMap,
            Map<Long, List<Attribute2>> managerEntityToAttribute2s,
            Collection<IntegrityEvent> agentIntegrityEvents,
            Integer stateHostId,
            TNConnection connection) throws SQLException {
        // add all the agent entity IDs from the collection
        Set<Long> agentEntityIDs = new HashSet<Long>();
        // Both sides of every event are collected, including superseded ones. The set also removes
        // duplicates, so an ID shared by several events is queried once.
        for (IntegrityEvent aie : agentIntegrityEvents) {
            agentEntityIDs.add(aie.getWasEntity());
            agentEntityIDs.add(aie.getIsEntity());
        }
        // Events may lack a was or is entity, so the null left by those events is removed to keep
        // the IN list to real IDs.
        agentEntityIDs.remove(null);
        // With no IDs, both queries are skipped and the caller sees empty maps.
        if (agentEntityIDs.size() > 0) {
            // get the manager entities that map to the agent ids
            Where hostIDEqual = new Where("HostID", stateHostId);
            // Combined with the host filter below, so that rows belonging to other hosts with the
            // same AgentEntityID are not picked up.
            Where agentEntityIdsIn = new Where("AgentEntityID",
                    Where.IN,
                    Types.BIGINT,
                    agentEntityIDs.toArray());

            // create the map from agent id to manager entity
            List<Entity> dsmEntities = EntityPeer.doSelect(new Criteria().setWhere(
                new Where(hostIDEqual, Where.AND, agentEntityIdsIn)),
                connection);
            List<Long> entityIDs = new ArrayList<Long>();
            for (Entity entity : dsmEntities) {
                // If two rows of the host share an AgentEntityID, the later one in the result wins
                // in the map.
                agentToManagerEntityMap.put(entity.getAgentEntityID(), entity);
                entityIDs.add(entity.getEntityID());
            }

            // load the attributes of those entities
            List<Attribute2> attributes = Attribute2Peer.doSelect(
                    new Criteria().setWhere(new Where(
                    "EntityID",
                    Where.IN,
                    Types.BIGINT,
                    entityIDs.toArray())),
                    connection);

            // Groups attributes by their manager EntityID, creating each list on the first
            // attribute seen for that entity.
            for (Attribute2 att : attributes) {
                List<Attribute2> attList = managerEntityToAttribute2s.get(att.getEntityID());
                if (attList == null) {
                    attList = new ArrayList<Attribute2>();
                    managerEntityToAttribute2s.put(att.getEntityID(), attList);
                }
                attList.add(att);
            }
        }
    }

    /**
     * Retires entities for one pass, under the entity lock unless bypassLocks is set. Removed
     * was-entities are handled first, then the superseded ranges. It returns early without locking
     * when both lists are empty.
     */
    private void deleteOldEntites(List<IntegrityEvent> supersededEvents, List<Long> entitiesToRemoveFromBaseline, Integer stateHostId,
            int maxPerPass, boolean bypassLocks, HostUpdaterJob job, TNConnection con) throws Exception {
        if (supersededEvents.isEmpty() && entitiesToRemoveFromBaseline.isEmpty()) {
            return;
        }
        // Stays null when bypassLocks is set, so the finally block releases only a lock this
        // method actually took.
        ConcurrentEntityAccessManager.EntityLock entityLock = null;

        try {
            if (!bypassLocks) {
                // Telemetry for a failed acquisition is published inside acquireEntityLock, so
                // this caller only adds the job metric and the debug log.
                entityLock = acquireEntityLock(IMBaselineSyncTelemetryEvent.OperationType.LOCK_FOR_DELETE_ENTITIES, stateHostId, job );
                if (entityLock == null) {
                    JobMetrics.getInstance().incrementMetric(JobMetrics.Metric.AGENTINITIATED_FAILED_INTEGRITY_LOCK);
                    if (log.isDebugEnabled()) {
                        log.debug("We were unable to aquire an entity lock for host: " + stateHostId + " skipping integerity collection");
                    }
                    // The pass's deletions are dropped and nothing is retried here. Returning
                    // inside the try still runs the finally block, which has no lock to release.
                    return;
                }
            }
            // Both calls use the caller's connection. Each one publishes its own error telemetry
            // and rethrows, so a failure in the first call stops the second.
            deleteRemovedEntities(entitiesToRemoveFromBaseline, stateHostId, job, con);
            deleteNotMonitoredEntities(supersededEvents, stateHostId, maxPerPass, job, con);

        } catch (ConcurrentEntityAccessManager.EntityLockExceptionWrapper ex) {
            log.error("Caught exception while acquiring lock for deleting old entities", ex.getOriginalException());
            throw ex.getOriginalException();
        } finally {
            if (entityLock != null) {
                ConcurrentEntityAccessManager.releaseEntityLock(entityLock, job.context);
            }
        }

    }
    
    /**
     * Retires rows by manager EntityID, scoped to the host. AgentEntityID is kept, so in phase 0
     * the rows are only hidden from the viewable baseline. Success telemetry is published only
     * when rows were targeted and the IM_BASELINE_METRICS flag is on for the tenant, which
     * defaults to off.
     */
    private void deleteRemovedEntities(List<Long> entitiesToRemoveFromBaseline, Integer stateHostId, HostUpdaterJob job, TNConnection con) throws Exception {
        try {
            Where whereHost = new Where("HostID", stateHostId);
            // An empty list issues no statement and publishes no telemetry.
            if (!entitiesToRemoveFromBaseline.isEmpty()) {
                Where whereWasEntity = new Where(
                        "EntityID",
                        Where.IN,
                        Types.BIGINT,
                        entitiesToRemoveFromBaseline.toArray(new Long[entitiesToRemoveFromBaseline.size()]));
                // Passing false keeps AgentEntityID on the retired rows.
                deleteEntities(whereHost.and(whereWasEntity), false, con);
                // The flag defaults to false when the client has no value for the tenant.
                if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                    DSTelemetry.getInstance().publishTelemetryEvent(
                            new IMBaselineSyncTelemetryEvent.Builder()
                            .withTenantGuid(con.getTenantInfo().getTenantGUID())
                            .withAgentVersion(job.getHost().getAgentVersion().toString())
                            .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                            .withHostId(stateHostId)
                            .withOperationType(IMBaselineSyncTelemetryEvent.OperationType.DELETE_ENTITIES)
                            .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.SUCCESS));
                }
            }
        } catch (Exception ex) {
            log.error("Caught exception while deleting removed entities", ex);
            if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                DSTelemetry.getInstance().publishTelemetryEvent(
                        new IMBaselineSyncTelemetryEvent.Builder()
                        .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                        .withAgentVersion(job.getHost().getAgentVersion().toString())
                        .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                        .withHostId(stateHostId)
                        .withOperationType(IMBaselineSyncTelemetryEvent.OperationType.DELETE_ENTITIES)
                        .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.ERROR)
                        .withReason(ex.getClass().getName()));
            }
            throw ex;
        }
    }
    
    /**
     * Each superseded event carries an inclusive range [wasEntity, isEntity] of agent entity IDs.
     * Ranges are accumulated until adding the next one would push span, the running count of IDs,
     * past maxPerPass. At that point the collected ranges, together with the front of the current
     * range, are deleted as one statement. For example, with maxPerPass 500, ranges 10..19 and
     * 40..49 give span 10 and then 20, and both are deleted together at the end.
     */
    private void deleteNotMonitoredEntities(List<IntegrityEvent> supersededEvents, Integer stateHostId, int maxPerPass, HostUpdaterJob job, TNConnection con) throws Exception {
        try {
            Where whereHost = new Where("HostID", stateHostId);
            Where where = null;
            int span = 0;
            ArrayList<long[]> ranges = new ArrayList<long[]>();
            // Used only for the debug timing line after the final batch.
            long startTime = System.currentTimeMillis();
            for (IntegrityEvent event : supersededEvents) {
                // The range size is inclusive, so 40..49 counts as 10. A while loop is used
                // because one long range may need several splits.
                while (span + (event.getIsEntity() - event.getWasEntity() + 1) > maxPerPass) {
                    // The split takes the front of the current range from wasEntity up to
                    // wasEntity + (maxPerPass - span).
                    long[] tuples = new long[2];
                    tuples[0] = event.getWasEntity();
                    // Mutates the event itself, so the rest of the range starts at the new
                    // wasEntity on the next check.
                    event.setWasEntity(new Long(event.getWasEntity().longValue() + (maxPerPass - span)));
                    tuples[1] = event.getWasEntity(); // save the last entityID that was moved into the span
    
                    ranges.add(tuples); // add an array with the two ends into the range list
                    where = generateWhereFromListOfRanges(ranges);
                    // Passing true also nulls AgentEntityID in phase 0, so these rows no longer
                    // match agent IDs in later lookups by createEntitiesAndAttributesMaps.
                    deleteEntities(whereHost.and(where), true, con);
                    if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                        DSTelemetry.getInstance().publishTelemetryEvent(
                                new IMBaselineSyncTelemetryEvent.Builder()
                                .withTenantGuid(con.getTenantInfo().getTenantGUID())
                                .withAgentVersion(job.getHost().getAgentVersion().toString())
                                .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                                .withHostId(stateHostId)
                                .withOperationType(IMBaselineSyncTelemetryEvent.OperationType.DELETE_NOT_MONITORED_ENTITIES)
                                .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.SUCCESS));
                    }
                    
                    // re-init the vars
                    where = null;
                    // Resets the accumulator so the next batch counts from zero.
                    span = 0;
                    ranges.clear();
                }
    
                // Adds the range, or the remainder of a split range, to the current batch.
                span += event.getIsEntity() - event.getWasEntity() + 1;
                long[] tuples = {event.getWasEntity(), event.getIsEntity()};
                ranges.add(tuples);
            }
            // process last range for this host
            where = generateWhereFromListOfRanges(ranges);
            
            if(where !=null) {
                deleteEntities(whereHost.and(where), true, con);
                if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                    DSTelemetry.getInstance().publishTelemetryEvent(
                            new IMBaselineSyncTelemetryEvent.Builder()
                            .withTenantGuid(con.getTenantInfo().getTenantGUID())
                            .withAgentVersion(job.getHost().getAgentVersion().toString())
                            .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                            .withHostId(stateHostId)
                            .withOperationType(IMBaselineSyncTelemetryEvent.OperationType.DELETE_NOT_MONITORED_ENTITIES)
                            .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.SUCCESS));
                }
                
                // Logged only when a final batch ran; it measures the whole method, including any
                // split deletes.
                log.debug("Time to delete superseded entities for host " + stateHostId + " is " + (System.currentTimeMillis() - startTime) + " ms.");
            }
        } catch (Exception ex) {
            log.error("Caught exception while deleting not monitored entities", ex);
            if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                DSTelemetry.getInstance().publishTelemetryEvent(
                        new IMBaselineSyncTelemetryEvent.Builder()
                        .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                        .withAgentVersion(job.getHost().getAgentVersion().toString())
                        .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                        .withHostId(stateHostId)
                        .withOperationType(IMBaselineSyncTelemetryEvent.OperationType.DELETE_NOT_MONITORED_ENTITIES)
                        .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.ERROR)
                        .withReason(ex.getClass().getName()));
            }
            throw ex;
        }
    }

    /*
     * Expands each inclusive range of agent entity IDs into its values and returns
     * an IN filter on those IDs, or null when there are no ranges.
     */
    private Where generateWhereFromListOfRanges(ArrayList<long[]> ranges) {
        ArrayList<Long> entities = new ArrayList<Long>();

        if (ranges.isEmpty()) {
            return null;
        }

        // For example, the ranges [3,5] and [9,9] expand to 3, 4, 5 and 9. The filter lists every
        // single ID, so its length equals the sum of the range sizes.
        for (int i = 0; i < ranges.size(); i++) {
            Long temp = ranges.get(i)[0];
            // Both ends are inclusive, and a range whose start is above its end adds nothing.
            while (temp <= ranges.get(i)[1]) {
                entities.add(temp);
                temp++;
            }
        }

        Object[] ents = entities.toArray();
        // The filter is on the AgentEntityID column, not on the manager EntityID.
        return new Where("entitys", "AgentEntityID", Where.IN, Types.BIGINT, ents);
    }

    /**
     * The upgrade phase setting is read on every call and selects the mode. Phase 0 updates rows
     * in place, and any other value deletes them physically. In both modes the caller's where
     * clause is used unchanged.
     */
    private void deleteEntities(final Where where, boolean setAgentEntityIdToNull, TNConnection con) throws SQLException {
        // Read through the caller's connection, so a change to the setting takes effect on the
        // next call.
        int updatePhase = Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, con);
        if (updatePhase == 0) {
            // only mark the entities as no longer part of the viewable baseline
            Values values = new Values();
            // Only the superseded-range path asks for this; removed was-entities keep their agent
            // mapping.
            if (setAgentEntityIdToNull) {
                values.add("AgentEntityID", Types.BIGINT, null);
            }
            values.add("ViewableBaseline", Types.BOOLEAN, new Boolean(false));
            // A soft retire: the rows stay in the table but are marked as not part of the viewable
            // baseline.
            EntityPeer.doUpdate(values, where, con);
        } else {
            // do a physical deletion now
            EntityPeer.doDelete(where, con);
        }
    }

    /**
     * Runs after publishing. It advances and saves the state host's cursor and fetch time, then,
     * for a non-empty batch, updates integrity counters and stores baseline entities for deletion
     * events under each matching auto-tag rule.
     */
    private void postPublishActions(List<JSONEvent> events, Long lastAgentEventId,
            HostUpdaterJob job, IntegrityHost stateHost, IntegrityHost configHost, TNConnection connection) throws Exception {
        if (lastAgentEventId != null) {
            
            // Inherited per-tenant switch. When it is false, the event cursor stays where it was,
            // but the fetch time and last communication time are still saved.
            if (shouldSaveLastEventIdForTenant(connection.getTenantInfo().getID())) {
                stateHost.setLastAgentIntegrityEventID(lastAgentEventId);
            }
            
            stateHost.setLastIntegrityLogFetch(new Date());
            // Also persists the last-communication time that fetchLogs set on the same object.
            stateHost.save(connection);
        }

        // Counters and baseline updates are skipped for a pass that had only superseded events.
        if (events != null && !events.isEmpty()) {
            // A new tracker is built per pass, and its rule cache is loaded from the configuration
            // host.
            IntegrityCounterTracker counterTracker = new IntegrityCounterTracker();
            counterTracker.initIntegrityRuleCache(configHost, connection);
            counterTracker.addToCounters(events, true, connection);
            // Inherited helper that writes the tracker's totals for this job.
            writeCounters(job, counterTracker, connection);
            // The auto-tag rules are loaded again on every pass through the shared connection. A
            // rule load failure yields an empty list, which skips the baseline save.
            saveBaselineEntitiesForDeletionEvents(events, configHost.getHostID()
                    , getBaselineAutoTagRulesForHost(job, configHost.getHostID(), connection), connection);
        }
    }

    /**
     * Pulls entities above LastAgentEntityID in batches of maxPerPass until the agent returns an
     * empty or short batch. Each batch is saved in its own transaction: entities, baseline
     * entities, attributes and the advanced cursor, committed together. The lock, when used, is
     * taken lazily and held across all batches.
     */
    private static void getIntegrityEntitys(HostUpdaterJob job,
            IntegrityHost stateIntegrityHost, IntegrityHost configurationIntegrityHost, boolean bypassLocks) throws Exception {
        Integer stateHostID = stateIntegrityHost.getHostID();
        Integer configurationHostID = configurationIntegrityHost.getHostID();
        Integer securityProfileID = configurationIntegrityHost.getSecurityProfileID();
        CommandProtocolSession protocolSession = job.getSession();

        // Kept when the settings load fails, in which case the batch size is 500.
        int maxPerPass = 500;

        try {
            List<Integer> securityProfileChain =
                SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, job.context);

            maxPerPass = Settings.loadHostSettingWithSecurityProfile(
                    IntegritySettingHidden.maxIntegrityEntitiesPerPass, configurationHostID, securityProfileChain, job.context).getValueAsInt();

        } catch (SQLException e) {
            log.error("Exception caught loading integrity entity settings.", e);
        }

        List<AutoTagRule> matchingAutoTagRules;
        // getBaselineAutoTagRulesForHost catches its own exceptions, so a failure here leaves an
        // empty rule list and baseline entities are simply not saved.
        try (TNConnection connection = job.context.beginConnection()) {
            // load the auto-tag rules before the transaction is started
            matchingAutoTagRules = getBaselineAutoTagRulesForHost(job, configurationHostID, connection);
        }

        // Taken lazily so that a host with no new entities never locks. It is released only in the
        // outer finally, after the last batch.
        com.pelsavio.ds.integrity.ConcurrentEntityAccessManager.EntityLock entityLock = null;
        try {
            boolean finished = false;
            while (!finished) {
                // The cursor is re-read on every iteration because a committed batch updates it on
                // the same stateIntegrityHost object.
                long initialLastAgentEntityID = 0;
                if (stateIntegrityHost.getLastAgentEntityID() != null) {
                    initialLastAgentEntityID = stateIntegrityHost.getLastAgentEntityID();
                }
                Collection<AgentEntity> agentEntitys = IntegritySessionUtilities.getAgentEntitys(protocolSession,
                        initialLastAgentEntityID, maxPerPass);
                stateIntegrityHost.setLastAgentCommunication(new Date());
                // The first empty batch ends the sync. No lock has been taken if this happens on
                // the first iteration.
                if (agentEntitys.isEmpty()) {
                    break;
                }

                if (!bypassLocks) {
                    if (entityLock == null) {
                        entityLock = acquireEntityLock(IMBaselineSyncTelemetryEvent.OperationType.LOCK_FOR_ADD_ENTITIES, stateHostID, job);
                        if (entityLock == null) {
                            JobMetrics.getInstance().incrementMetric(JobMetrics.Metric.AGENTINITIATED_FAILED_INTEGRITY_LOCK);
                            if(log.isDebugEnabled()) {
                                log.debug("We were unable to aquire an entity lock for host: " + stateHostID + " skipping integerity collection");
                            }
                            // Returning normally means retrieveLogs still goes on to collect
                            // events without this sync.
                            return;
                        }
                    }
                }

                TNTransaction transaction = null;
                try {
                    // One transaction per batch, opened at read-uncommitted isolation.
                    transaction = job.context.beginTransaction(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
                    long start = System.nanoTime();
                    long currentLastAgentEntityID = initialLastAgentEntityID;
                    // Checked against the cached agent version and passed to the entity factory
                    // for every entity in the batch.
                    boolean viewableBaseline = stateIntegrityHost.agentVersionAtLeastCached(IntegrityPluginConstants.agentVersionSupportingViewableBaseline);
                    PersistentObjectBatchInsertList<Entity> dsmEntities = new PersistentObjectBatchInsertList<Entity>();
                    // One batch list per auto-tag rule ID, created on demand by
                    // saveBaselineEntities.
                    Map<Integer, PersistentObjectBatchInsertList<BaselineEntity>> entitiesForRules = new HashMap<Integer, PersistentObjectBatchInsertList<BaselineEntity>>();
                    List<Long> savedEntityAgentIDs = new ArrayList<Long>();

                    for (AgentEntity agentEntity : agentEntitys) {
                        Entity dsmEntity = IntegrityProtocolObjectFactory.getEntity(agentEntity, stateHostID, viewableBaseline, job.context);
                        // Takes the ID of the last entity in the returned order, not the maximum,
                        // and that value becomes the saved cursor.
                        currentLastAgentEntityID = agentEntity.getId();
                        savedEntityAgentIDs.add(agentEntity.getId());
                        dsmEntities.addWithThrow(dsmEntity, transaction);

                        if (!matchingAutoTagRules.isEmpty()) {
                            saveBaselineEntities(matchingAutoTagRules, configurationHostID, dsmEntity, entitiesForRules, transaction);
                        }
                    }
                    // Flushing first is needed because the select below reads back the EntityIDs
                    // generated for these rows.
                    if (dsmEntities.size() > 0) {
                        dsmEntities.flush(transaction);
                    }
                    flushBaselineEntities(entitiesForRules, transaction);

                    if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                            DSTelemetry.getInstance().publishTelemetryEvent(
                            new QueryTelemetryEvent.Builder()
                            .withCategory(DSTelemetryUtils.Category.INTEGRITY_MONITORING)
                            .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                            .withDurationMs(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start))
                            .withRecordCount(agentEntitys.size())
                            .withTableName("entitys")
                            .withName("SaveBaseline"));
                    }
                    
                    // Re-reads only the rows of this batch, matched by host and agent ID, to learn
                    // their manager EntityIDs.
                    Criteria crit = new Criteria(new Where(
                            new Where("HostID", stateHostID),
                            Where.AND,
                            new Where("AgentEntityID",
                            Where.IN,
                            Types.BIGINT,
                            savedEntityAgentIDs.toArray(new Long[0]))));

                    // Only the two ID columns are populated, since nothing else is read from these
                    // rows.
                    crit.addPropertyToPopulate("EntityID");
                    crit.addPropertyToPopulate("AgentEntityID");

                    List<Entity> savedEntities = EntityPeer.doSelect(crit, transaction);

                    // maps agent entity IDs to the locally saved entity IDs
                    Map<Long, Long> agentIDtoLocalIDMap = new HashMap<Long, Long>();
                    // If the host already had a row with the same AgentEntityID, whichever row
                    // comes last in the result is the one mapped.
                    for (Entity e : savedEntities) {
                        agentIDtoLocalIDMap.put(e.getAgentEntityID(), e.getEntityID());
                    }

                    PersistentObjectBatchInsertList<Attribute2> dsmAttributes = new PersistentObjectBatchInsertList<Attribute2>();
                    for (AgentEntity agentEntity : agentEntitys) {
                        Long localEntityID = agentIDtoLocalIDMap.get(agentEntity.getId());

                        // Each attribute is bound to its entity's manager EntityID found above.
                        for (AgentEntityAttribute aea : agentEntity.getEntityAttributeList()) {
                            Attribute2 dsmAttribute = IntegrityProtocolObjectFactory.getAttribute(aea, localEntityID);
                            dsmAttributes.addWithThrow(dsmAttribute, transaction);
                        }
                    }
                    if (!dsmAttributes.isEmpty()) {
                        dsmAttributes.flush(transaction);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("currentLastAgentEntityID : " + currentLastAgentEntityID);
                        log.debug("initialLastAgentEntityID : " + initialLastAgentEntityID);
                    }

                    // The cursor is saved in the same transaction as the rows, so a rollback
                    // undoes both together.
                    if (currentLastAgentEntityID != initialLastAgentEntityID) {
                        stateIntegrityHost.setLastAgentEntityID(currentLastAgentEntityID);
                        stateIntegrityHost.save(transaction);
                    }

                    // After commit, a batch smaller than maxPerPass ends the loop. For example,
                    // 499 entities with a limit of 500 finish the sync.
                    job.context.commit(transaction);
                    if (agentEntitys.size() < maxPerPass) {
                        finished = true;
                    }
                    
                    // this is a "sync" time step, for operational telemetry
                    // type: sync, step: add_entities, status: success
                    if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                        // Success telemetry is published per committed batch, not once per sync.
                        DSTelemetry.getInstance().publishTelemetryEvent(
                                new IMBaselineSyncTelemetryEvent.Builder()
                                .withTenantGuid(transaction.getTenantInfo().getTenantGUID())
                                .withAgentVersion(job.getHost().getAgentVersion().toString())
                                .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                                .withHostId(stateHostID)
                                .withOperationType(IMBaselineSyncTelemetryEvent.OperationType.ADD_ENTITIES)
                                .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.SUCCESS));
                    }
                    
                } catch (Exception e) {
                    // Checks for an out-of-space failure before logging and rethrowing. The
                    // finally block then rolls back the batch's uncommitted writes.
                    AuditUtilities.sendEmergencyEmailIfOutOfSpaceException(e, transaction);
                    log.error("Error getting integrity entities", e);
                    throw e;
                } finally {
                    // Runs after a successful commit as well as on failure.
                    job.context.rollback(transaction);
                }
            }

        } catch (ConcurrentEntityAccessManager.EntityLockExceptionWrapper ex) {
            log.error("Caught exception while acquiring lock for adding new entities", ex.getOriginalException());
            throw ex.getOriginalException();
        } catch (Exception ex) {
            log.error("Caught exception while adding new entities", ex);
            
         // this is a "sync" time step, for operational telemetry
         // type: sync, step: add_entities, status: error
            if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                DSTelemetry.getInstance().publishTelemetryEvent(
                        new IMBaselineSyncTelemetryEvent.Builder()
                        .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                        .withAgentVersion(job.getHost().getAgentVersion().toString())
                        .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                        .withHostId(stateHostID)
                        .withOperationType(IMBaselineSyncTelemetryEvent.OperationType.ADD_ENTITIES)
                        .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.ERROR)
                        .withReason(ex.getClass().getName()));
            }
            throw ex;
        } finally {
            // Releases the lock on every exit once it was acquired, including the return after a
            // failed acquisition, where it is still null.
            if (entityLock != null) {
                ConcurrentEntityAccessManager.releaseEntityLock(entityLock, job.context);
            }
        }
    }

    /**
     * Returns the lock, or null when none was obtained. A null comes from the lock manager
     * returning null, or from PurgeOngoingException or NoSuchElementException. Each of those cases
     * publishes error telemetry tagged with the caller's operation type. The wrapper exception is
     * the only one rethrown.
     */
    private static com.pelsavio.ds.integrity.ConcurrentEntityAccessManager.EntityLock acquireEntityLock(
            IMBaselineSyncTelemetryEvent.OperationType operationType, 
            Integer stateHostID, 
            HostUpdaterJob job) throws Exception {
        
        try {
            com.pelsavio.ds.integrity.ConcurrentEntityAccessManager.EntityLock entityLock = ConcurrentEntityAccessManager.acquireEntityLock(job.context);
            
            // This is the only path that returns a lock; every other path ends at the null return
            // below or at the rethrow.
            if (entityLock != null) {
                return entityLock;
            } 
            
            if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                DSTelemetry.getInstance().publishTelemetryEvent(
                        new IMBaselineSyncTelemetryEvent.Builder()
                        .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                        .withAgentVersion(job.getHost().getAgentVersion().toString())
                        .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                        .withHostId(stateHostID)
                        .withOperationType(operationType)
                        .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.ERROR)
                        .withReason(REASON_NULL_LOCK));
            }
        } catch (ConcurrentEntityAccessManager.PurgeOngoingException | NoSuchElementException ex) {
            // These two exception types are reported through telemetry and then swallowed, so the
            // caller treats them like a null lock.
            if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                DSTelemetry.getInstance().publishTelemetryEvent(
                        new IMBaselineSyncTelemetryEvent.Builder()
                        .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                        .withAgentVersion(job.getHost().getAgentVersion().toString())
                        .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                        .withHostId(stateHostID)
                        .withOperationType(operationType)
                        .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.ERROR)
                        .withReason(ex.getClass().getName()));
            }
        } catch (ConcurrentEntityAccessManager.EntityLockExceptionWrapper ex1) {
            if (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.IM_BASELINE_METRICS.getKey(), job.context.getTenantInfo().getID(), false)) {
                DSTelemetry.getInstance().publishTelemetryEvent(
                        new IMBaselineSyncTelemetryEvent.Builder()
                        .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                        .withAgentVersion(job.getHost().getAgentVersion().toString())
                        .withPlatform(job.getHost().getSummaryAgentReportedHostType())
                        .withHostId(stateHostID)
                        .withOperationType(operationType)
                        .withOutcome(IMBaselineSyncTelemetryEvent.Outcome.ERROR)
                        .withReason(ex1.getOriginalException().getClass().getName()));
            }
            // Rethrown still wrapped, and callers unwrap it.
            throw ex1;
        }
        
        // Reached after a null lock or one of the swallowed exceptions.
        return null;
    }
    
    /**
     * Loads every rule with CriteriaType 4 and keeps those whose host filter matches hostId. Any
     * exception is logged and whatever was matched so far is returned, possibly an empty list, so
     * callers never see a failure from it.
     */
    private static List<AutoTagRule> getBaselineAutoTagRulesForHost(
            HostUpdaterJob job, Integer hostId, TNSession session ) {
        List<AutoTagRule> matchingAutoTagRules = new ArrayList<AutoTagRule>();
        try {
            /* find all baseline auto tag rules that apply to the host */
            Criteria autoTagCriteria = new Criteria().where("CriteriaType", Integer.valueOf(4));
            List<AutoTagRule> dbRAutoTagRules = AutoTagRulePeer.doSelect(autoTagCriteria, session);
            for (AutoTagRule autoTagRule : dbRAutoTagRules) {
                HostFilter hostFilter = autoTagRule.getHostFilter(job.context);
                if (hostFilter.isMatch(hostId, session)) {
                    matchingAutoTagRules.add(autoTagRule);
                }
            }
        } catch (Exception e) {
            log.error("Cannot load auto-tag rules", e);
        }
        return matchingAutoTagRules;
    }

    /**
     * Flushes each rule's batch list, skipping empty ones so no empty insert is issued.
     */
    private static void flushBaselineEntities(Map<Integer, PersistentObjectBatchInsertList<BaselineEntity>> entitiesForRules, TNSession tnSession)
            throws SQLException {
        for (PersistentObjectBatchInsertList<BaselineEntity> baselineEntities : entitiesForRules.values()) {
            if (baselineEntities.size() > 0) {
                baselineEntities.flush(tnSession);
            }
        }
    }

    /**
     * For each matching rule, TrustedBaselineFacade.save adds the entity to that rule's batch
     * list, which is created and stored in the map on first use. Nothing is written until
     * flushBaselineEntities runs.
     */
    private static void saveBaselineEntities(
            List<AutoTagRule> matchingAutoTagRules, Integer hostID, Entity dsmEntity,
            Map<Integer, PersistentObjectBatchInsertList<BaselineEntity>> entitiesForRules, TNTransaction transaction) throws SQLException {
        for (AutoTagRule autoTagRule : matchingAutoTagRules) {
            Integer ruleId = autoTagRule.getAutoTagRuleID();
            PersistentObjectBatchInsertList<BaselineEntity> baselineEntities =
                    entitiesForRules.get(ruleId);
            if (baselineEntities == null) {
                baselineEntities = new PersistentObjectBatchInsertList<BaselineEntity>();
                entitiesForRules.put(ruleId, baselineEntities);
            }
            TrustedBaselineFacade.save(ruleId, hostID, dsmEntity, baselineEntities, transaction);
        }
    }

    /**
     * Runs once per rule with a fresh batch list. Each event is offered to
     * saveBaselineOnDeletionEvent, and only a non-empty list is flushed, through the shared
     * connection rather than a transaction.
     */
    private static void saveBaselineEntitiesForDeletionEvents(List<JSONEvent> events, Integer hostID,
            List<AutoTagRule> matchingAutoTagRules, TNConnection connection) throws SQLException {
        for (AutoTagRule autoTagRule : matchingAutoTagRules) {
            Integer ruleId = autoTagRule.getAutoTagRuleID();
            PersistentObjectBatchInsertList<BaselineEntity> baselineEntities = new PersistentObjectBatchInsertList<BaselineEntity>();
            for (JSONEvent managerIntegrityEvent : events) {
                TrustedBaselineFacade.saveBaselineOnDeletionEvent(ruleId, hostID, managerIntegrityEvent, baselineEntities, connection);
            }
            if (baselineEntities.size() > 0) {
                baselineEntities.flush(connection);
            }
        }
    }

    /**
     * Returns a fixed string to the base class.
     */
    @Override
    public String getDatabaseName() {
        return "si";
    }

    /**
     * Compares the agent database GUID with the one stored on the IntegrityHost. A first GUID is
     * simply recorded. A changed GUID clears or deletes all of the host's entities and resets both
     * cursors. Changes are made to the in-memory extension only; this method does not save it.
     */
    @Override
    public HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult updateHostFromAgentDatabase(Host host, final Database database,
            ILimitedContext context, TNSession session) throws SQLException {
        boolean changes = false;
        IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);

        if (DATABASE_GUID_NOTREADY.equals(database.getGuid())) {
            // if the database isn't ready on the agent, no reason to keep going
            return HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.SKIP;
        }

        // An empty stored GUID means none has been recorded, so the new one is stored without
        // touching entities.
        if (integrityHost.getLocalIntegrityDatabaseGUID().length() == 0) {
            // we've never seen one -- just record the GUID
            log.debug("Recording first local GUID for database : " + database.getName() + " with GUID: " + database.getGuid());
            integrityHost.setLocalIntegrityDatabaseGUID(database.getGuid());
            changes = true;
        } else if (!integrityHost.getLocalIntegrityDatabaseGUID().equals(database.getGuid())) {
            // the reset below needs a session
            if (session == null) {
                return HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.CONNECTION_REQUIRED;
            }
            // Test to see if this is from a vmotion. If so, log at the debug level instead of the warn level
            if (VirtualUtilities.wasRecentVMotion(host, context)) {
                log.debug("Agent reset of database detected.  Database " + database.getName() + " changed from GUID: " + integrityHost.getLocalIntegrityDatabaseGUID() + " to GUID: " + database.getGuid());
            } else {
                log.warn("Agent reset of database detected.  Database " + database.getName() + " changed from GUID: " + integrityHost.getLocalIntegrityDatabaseGUID() + " to GUID: " + database.getGuid());
            }
            // reset the host's entities
            int updatePhase = Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, session);
            Where where = new Where("HostID", host.getHostID());
            if (updatePhase == 0) {
                Values values = new Values();
                values.add("AgentEntityID", Types.BIGINT, null);
                EntityPeer.doUpdate(values, where, session);
            } else {
                // do a physical deletion
                EntityPeer.doDelete(where, session);
            }
            // Null cursors make the next sync and event fetch start from 0, matching the rebuilt
            // agent database.
            integrityHost.setLastAgentEntityID(null);
            integrityHost.setLastAgentIntegrityEventID(null);
            integrityHost.setLocalIntegrityDatabaseGUID(database.getGuid());
            // Only scan state 2 is reset to 0; every other state is left alone.
            if (integrityHost.getIntegrityScanState() == 2) {
                integrityHost.setIntegrityScanState(0);
            }
            changes = true;
        }
        // HOST_UPDATED covers both the first-GUID case and the reset case.
        return changes ? HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.HOST_UPDATED : HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.NO_CHANGES;
    }
}
