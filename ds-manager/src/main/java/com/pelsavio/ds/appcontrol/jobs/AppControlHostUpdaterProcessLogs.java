/*
 * Takes application-control events from the host updater job's event pipeline and turns them into
 * stored software-change rows, allow rules, block alerts and aggregated security events. A
 * weak-keyed map keeps one JobProcessor per job. initialSetup must run first because it creates
 * that processor; preBatchSetup, processOneBatch and postBatchUpdate then run once per batch
 * against it. finalUpdate raises the summary system event, the drift threshold error and
 * telemetry, then drops the processor. Inside a batch, each event token is split by operation
 * type: create events feed the inventory and ruleset work, and security events come back to be
 * converted and aggregated.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.MapMaker;
import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.util.HeartbeatEventsStatisticsCollector;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ISavepoint;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes;
import com.pelsavio.ds.appcontrol.db.AppControlBlockAlert;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChange;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.MandatoryFieldMissingException;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingHidden;
import com.pelsavio.ds.appcontrol.events.AppControlEventConverter;
import com.pelsavio.ds.appcontrol.events.AppControlEventUniqueIDGenerator;
import com.pelsavio.ds.appcontrol.inventory.AuthorizationType;
import com.pelsavio.ds.appcontrol.inventory.DenormalizedBinaryChangeInfo;
import com.pelsavio.ds.appcontrol.inventory.DenormalizedBinaryInfo;
import com.pelsavio.ds.appcontrol.metrics.DriftProcessorTelemetryEvent;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.JsonTokenBatchId;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides agent-event specific handling for the host updater job's get commands
 */
public class AppControlHostUpdaterProcessLogs implements HostUpdaterCommandGetLogs.EventPipelineProcessor {
    /**
     * Only events whose top-level eventType equals this value are handled at all; the same string
     * also labels the heartbeat statistics sent in finalUpdate.
     */
    private static final String EVENTTYPE_APPCONTROL = "ApplicationControl";
    /**
     * A create event carries one software change; the two scan operation types below are only
     * logged at debug level.
     */
    private static final String OPERATIONTYPE_CREATE = "create"; //from agent
    private static final String OPERATIONTYPE_SCANPROFILE = "ScanProfile"; //from agent
    private static final String OPERATIONTYPE_SCANSTATS = "ScanStats"; //from agent

    /**
     * Operation types routed as security events; ArrayUtils.indexOf matches them case-sensitively,
     * while the detect-only test for block alerts lower-cases the value first.
     */
    protected final static String[] OPERATIONTYPE_SECURITY_EVENTS = { "detectOnly", "blocked", "block"};
    protected static final Log log = LogFactory.getLog(AppControlHostUpdaterProcessLogs.class);

    /**
     * One JobProcessor per running job, holding all batch state. Weak keys let an entry go once
     * the job object is unreachable even if finalUpdate never runs; MapMaker weak keys compare by
     * identity, so every call must pass the same job instance given to initialSetup.
     */
    private ConcurrentMap<HostUpdaterJob,JobProcessor> jobProcessors = new MapMaker().weakKeys().makeMap();

    @Override
    public boolean isFeatureLicensedOnHost(Host stateHost, Context context) {
        // The host itself decides whether the application-control feature is both licensed and
        // supported.
        return stateHost.featureLicenseActiveAndCapable(AppControlPluginConstants.AC, context);
    }

    @Override
    public void initialSetup(HostUpdaterJob job, TNSession session) {
        // Any processor already stored for this job is replaced, so every run starts with fresh
        // counters.
        JobProcessor jobProcessor = createJobProcessor(job);
        jobProcessor.initialSetup(job, session);
    }

    @Override
    public void preBatchSetup(HostUpdaterJob job, TNSession session) {
        // The lookup depends on initialSetup having stored a processor for this exact job
        // instance.
        JobProcessor jobProcessor = jobProcessors.get(job);
        jobProcessor.preBatchSetup();
    }

    @Override
    public List<JSONEvent> processOneBatch(List<JsonNode> agentBatches,
                                    List<JsonTokenBatchId> agentBatchTokens,
                                    HostUpdaterJob job, int hostAssetValue, TNTransaction transaction)
            throws Exception {
        // All per-run counters and drift totals live in the processor, so this method only
        // forwards.
        JobProcessor jobProcessor = jobProcessors.get(job);
        return jobProcessor.processOneBatch(agentBatches, agentBatchTokens, job, hostAssetValue, transaction);
    }

    @Override
    public void postBatchUpdate(HostUpdaterJob job, TNSession session) {
        JobProcessor jobProcessor = jobProcessors.get(job);
        jobProcessor.postBatchUpdate();
    }

    @Override
    public void finalUpdate(HostUpdaterJob job, TNSession session) {
        JobProcessor jobProcessor = jobProcessors.get(job);
        // With no processor, e.g. when initialSetup never ran for this job, there is nothing to
        // report.
        if (jobProcessor == null) {
            return;
        }
        jobProcessor.finalUpdate(job, session);
        // Removing after the final update frees the run's state; a repeated finalUpdate for the
        // same job finds nothing and returns.
        jobProcessors.remove(job);
    }

    private JobProcessor createJobProcessor(HostUpdaterJob job) {
        JobProcessor jobProcessor = new JobProcessor();
        jobProcessors.put(job, jobProcessor);
        return jobProcessor;
    }

    /**
     * State for one job run: the stored unreviewed drift count read at setup and raised as
     * unauthorized events arrive, per-batch and total event counts, and counts per authorization
     * type for telemetry.
     */
    private class JobProcessor {

        JobProcessor() {

        }
        /**
         * Set when the unreviewed drift count query fails; while true, processOneToken skips every
         * create event.
         */
        boolean driftCountFailed = false;
        /**
         * Unauthorized create events accepted during this run; finalUpdate checks the threshold
         * only when this is above zero.
         */
        int unauthorizedDriftForAllBatches = 0;
        /**
         * Create events accepted in the batch under way, cleared by preBatchSetup and again by
         * postBatchUpdate.
         */
        int eventCountForCurrentBatch = 0;
        int eventCountTotalForAllBatches = 0;
        /**
         * Starts as the stored unreviewed count and grows with each unauthorized event, so later
         * batches of the same run see drift added by earlier ones.
         */
        int totalUnreviewedDrift = 0;
        /**
         * Loaded before the count query because it is also passed to that query as its row limit.
         */
        int driftErrorThreshold = 0;
        /**
         * One entry per completed batch, handed to the heartbeat statistics collector in
         * finalUpdate.
         */
        List<Integer> eventNumPerBatch;
        /**
         * Accepted create events counted per authorization type over the whole run; only types
         * actually seen get an entry.
         */
        private Map<AuthorizationType, Integer> authorizationTypeCounts = new EnumMap<>(AuthorizationType.class);

        void initialSetup(HostUpdaterJob job, TNSession session) {
            eventCountTotalForAllBatches = 0;
            unauthorizedDriftForAllBatches = 0;
            eventNumPerBatch = new ArrayList<>();

            //get the current unreviewed drift count
            driftCountFailed = false;
            // The threshold must be read before the query below, which uses it as its row limit.
            driftErrorThreshold = Settings.loadT0SystemSettingFromT0AsInt(AppControlSettingHidden.driftErrorThreshold);
            try {
                Criteria criteria = new Criteria();
                criteria.and(new Where(AppControlInventoryChange.HOSTID, job.getHostID()));
                criteria.and(new Where(AppControlInventoryChange.REVIEWED, Boolean.FALSE));
                // Only whether the count reaches the threshold matters to later checks, so the
                // threshold doubles as the count's row limit.
                criteria.setMaxRowsForCount(driftErrorThreshold);
                this.totalUnreviewedDrift = AppControlInventoryChangePeer.doCount(criteria, session);
            }
            catch (SQLException ex) {
                // The failure is flagged instead of thrown so the job keeps going; the flag then
                // blocks all create-event processing for this run.
                log.error("Could not obtain drift count.", ex);
                driftCountFailed = true;
            }
        }

        void preBatchSetup() {
            // Clears the per-batch counter in case a previous batch did not reach postBatchUpdate.
            this.eventCountForCurrentBatch = 0;
        }

        List<JSONEvent> processOneBatch(List<JsonNode> agentBatches,
                                        List<JsonTokenBatchId> agentBatchTokens,
                                        HostUpdaterJob job, int hostAssetValue, TNTransaction transaction)
                throws Exception {
            // Summing node sizes walks every batch, so it is done only when debug output will be
            // written.
            if (log.isDebugEnabled()) {
                int count = 0;
                for (JsonNode node : agentBatches) {
                    count += node.size();
                }
                log.debug("Received " + count + " events in one batch");
            }

            // A negative asset value is replaced with 1 before being narrowed to a short.
            if (hostAssetValue < 0) {
                hostAssetValue = 1; //fall back to low asset value
            }
            AppControlHost appControlHost = (AppControlHost)job.getHost().getExtension(AppControlPluginConstants.NAMESPACE);
            // shortValue keeps the low 16 bits; for example 40000 becomes -25536.
            short hostAssetValueShort = Integer.valueOf(hostAssetValue).shortValue();
            List<JSONEvent> jsonEvents = new ArrayList<>();

            // Batches and tokens are paired by index; a size mismatch returns an empty list before
            // any create event is written.
            if (agentBatches.size() != agentBatchTokens.size()) {
                log.error("Received a different number of json event batches and batch tokens... Aborting Batch.");
                return Collections.emptyList();
            }

            // Each batch goes through processOneToken, which writes the create events itself and
            // returns only the security events; those are converted with the token of the same
            // index so each JSONEvent carries its source token.
            for (int i = 0; i < agentBatches.size(); i++) {
                List<JsonNode> securityEvents = processOneToken(job, agentBatches.get(i), transaction);
                jsonEvents.addAll(createJsonEvents(securityEvents, agentBatchTokens.get(i), job, appControlHost, transaction,
                        hostAssetValueShort));
            }

            // The events from all pairs go through one aggregator, and its output, not the raw
            // list, is returned.
            AppControlSecurityEventAggregator aggregator = new AppControlSecurityEventAggregator();
            for (JSONEvent jsonEvent: jsonEvents) {
                aggregator.process(jsonEvent);
            }
            return aggregator.getAggregatedEvents();
        }

        // Create json events from an individual json token.  May be multiple events per token
        private List<JSONEvent> createJsonEvents(List<JsonNode> securityEventsNodes,
                                                 JsonTokenBatchId batchToken, HostUpdaterJob job, AppControlHost host,
                                                 TNTransaction session, short hostAssetValue) throws Exception {
            // For every security event node a parameter map is built and converted: tenant, host,
            // asset value, node and token are always set, the ruleset ID only when one is
            // resolved. Each event gets a new converter and ID generator.
            List<JSONEvent> appControlJsonEventList = new ArrayList<>();
            for (JsonNode event: securityEventsNodes) {
                Map<String, Object> params = new HashMap<>();
                params.put("tenantID", session.getTenantInfo().getID());
                params.put("hostID", host.getHostID());
                params.put("hostAssetValue", new Short(hostAssetValue));
                // This may hit the database once per event when the node has no ruleset field,
                // since the profile chain is read again each time.
                Long rulesetId = getRulesetID(event, job, host, session);
                if (rulesetId != null) {
                    params.put("ACRulesetID", rulesetId);
                }
                params.put("jsonNode", event);
                params.put("jsonToken", batchToken);
                JSONEvent jsonEvent = (new AppControlEventConverter(new AppControlEventUniqueIDGenerator()))
                        .toJsonEvent(params);
                appControlJsonEventList.add(jsonEvent);
            }

            return appControlJsonEventList;
        }

        private Long getRulesetID(JsonNode eventNode, HostUpdaterJob job, AppControlHost host, TNTransaction session)
                throws SQLException {
            Long rulesetId = null;
            // A ruleset named in the event wins; otherwise the host's effective settings decide.
            if (eventNode.has("ruleset")) {
                String rulesetName = eventNode.get("ruleset").asText();
                String[] rulesetNamePieces = rulesetName.split("-");
                // if the rule set name matches the expected format parse out the id
                if (rulesetNamePieces.length == 5 && rulesetNamePieces[0].equalsIgnoreCase("ruleset")) {
                    rulesetId= Long.valueOf(rulesetNamePieces[2]);
                }
            } else {
                // Only when the effective whitelist mode equals 1 is the effective ruleset ID
                // used; otherwise null is returned and the event gets no ACRulesetID. The equals
                // call treats a null mode as not 1.
                List<AppControlSecurityProfile> profiles =
                        AppControlSecurityProfile.getAppControlSecurityProfiles(job.getSecurityProfilesInChainOrder(session));
                Integer whitelistMode = host.getEffectiveWhitelistMode(profiles, session.getContext());
                // if whitelist mode is on then set the rule set id to the effective rule set id
                rulesetId = Integer.valueOf(1).equals(whitelistMode) ?
                        host.getEffectiveRulesetID(profiles, session.getContext()) : null;
            }
            return rulesetId;
        }

        /**
         * Splits one token's events by operation type, then writes a block alert, unauthorized
         * changes and auto-allow rules, and returns the security events for conversion.
         */
        private List<JsonNode> processOneToken(HostUpdaterJob job, JsonNode events, TNTransaction transaction) throws Exception {
            Integer hostID = job.getHostID();
            List<DenormalizedBinaryChangeInfo> inventoryUpdates = new ArrayList<>();
            List<JsonNode> securityEvents = new ArrayList<>();

            AppControlHost appControlHost = (AppControlHost)job.getHost().getExtension(AppControlPluginConstants.NAMESPACE);
            // Read once per token. State 2 is what setDriftThresholdErrorOnHost stores, and while
            // it holds every create event is skipped.
            int driftLimitState = appControlHost.getDriftLimitState();

            //loop through the events and handle differently by operation type
            try {
                for (JsonNode eventNode : events) {
                    String eventType = eventNode.get("eventType").asText();
                    if (eventType.equals(EVENTTYPE_APPCONTROL)) { //make sure the top level event type is what we expect
                        String opType = eventNode.get("operationType").asText();
                        if (OPERATIONTYPE_CREATE.equals(opType)) {
                            // totalUnreviewedDrift rises as events are accepted, so the run stops
                            // taking creates once the threshold is reached. Example: threshold
                            // 100, stored count 98, then two unauthorized events are taken and the
                            // third is skipped. A threshold of 0 skips every create.
                            if (driftLimitState == 2 || driftCountFailed ||
                                    totalUnreviewedDrift >= driftErrorThreshold) {
                                continue; //skip - no point in processing anything if threshold is met or errors have occurred
                            }

                            DenormalizedBinaryChangeInfo changeInfo = convert(job.getHost(), eventNode);
                            AuthorizationType authorizationType = changeInfo.getAuthorizationType();
                            // Only unauthorized changes count as drift; other types still go into
                            // inventoryUpdates and the per-type counts.
                            if (authorizationType == AuthorizationType.UNAUTHORIZED) {
                                totalUnreviewedDrift++;
                                unauthorizedDriftForAllBatches++;
                            }
                            inventoryUpdates.add(changeInfo);
                            // merge starts a type at 1 and adds 1 on each further event.
                            authorizationTypeCounts.merge(authorizationType, 1, Integer::sum);

                        } else if (OPERATIONTYPE_SCANPROFILE.equals(opType)) {
                            //TODO: handle this type of event
                            log.debug("Received a scan profile event from the agent: " + eventNode.toString());

                        } else if (OPERATIONTYPE_SCANSTATS.equals(opType)) {
                            //TODO: handle this type of event
                            log.debug("Received a scan stats event from the agent: " + eventNode.toString());

                        } else if (-1 != ArrayUtils.indexOf(OPERATIONTYPE_SECURITY_EVENTS, opType)) {
                            // Security events keep their arrival order; they are returned to the
                            // caller and not stored here.
                            securityEvents.add(eventNode);
                        } else {
                            //TODO: handle this unknown type of event
                            log.info("Received an unknown operation type event from the agent: " + opType);
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("Error processing events from event pipeline for host " + job.getHost(), e);
            }

            if (!securityEvents.isEmpty()) {
                log.debug("Processing " + securityEvents.size() + " security events using aggregator");
                // if none of the security events are detect only that indicates prevent mode so generate
                // an appcontrol block alert
                boolean shouldGenerateAppControlBlockAlert = false;
                // The alert is raised only when no security event is detect-only,
                // case-insensitively. Example: [blocked, detectOnly] raises none, [block, blocked]
                // raises one.
                if (securityEvents.stream().noneMatch(jn -> jn.get("operationType").asText().toLowerCase().equals("detectonly"))) {
                    shouldGenerateAppControlBlockAlert = true;
                }

                if (shouldGenerateAppControlBlockAlert) {
                    // The insert runs inside a savepoint; sp.commit is reached only after the save
                    // succeeds and the alert poke is requested.
                    try (ISavepoint sp = transaction.createSavepoint()) {
                        AppControlBlockAlert appControlBlockAlert = new AppControlBlockAlert();
                        appControlBlockAlert.setHostID(hostID);
                        appControlBlockAlert.save(transaction);
                        job.alertPokeForHostsRequired();
                        log.debug("AppControl Block Alert is generated and the database table is updated");
                        sp.commit();
                    } catch (SQLException e) {
                        // A constraint violation means the host already has a block alert row and
                        // is logged at debug level; other SQL errors only warn. Neither is
                        // rethrown, so the inventory work below still runs.
                        if (transaction.getPersistenceInstance().getDBInstance().isIntegrityConstraintViolationException(e)) {
                            log.debug("The HostID " + hostID + " already exists in the Block Alert Table. ", e);
                        } else {
                            log.warn("SQL exception when inserting host ID into appcontrolblockalerts table. ", e);
                        }
                    }
                }
            }

            if (!inventoryUpdates.isEmpty()) {
                log.debug("Processing " + inventoryUpdates.size() + " software change events");
                // Same whitelist-mode rule as getRulesetID: a ruleset ID only when the effective
                // mode equals 1. It is resolved once per token here.
                List<AppControlSecurityProfile> profiles =
                        AppControlSecurityProfile.getAppControlSecurityProfiles(job.getSecurityProfilesInChainOrder(transaction));
                Integer whitelistMode = appControlHost.getEffectiveWhitelistMode(profiles, transaction.getContext());
                Long rulesetId = Integer.valueOf(1).equals(whitelistMode)  ?
                        appControlHost.getEffectiveRulesetID(profiles, transaction.getContext()) : null;

                // Counts every accepted create, including items later skipped for field errors and
                // types that are neither stored nor auto-allowed.
                this.eventCountForCurrentBatch += inventoryUpdates.size();
                // The host row supplies the group ID that is stamped on every change row.
                Host host = HostPeer.retrieveByPKForUpdateNoExtensions(hostID, transaction);
                Integer hostGroupID = host.getHostGroupID();
                List<AppControlInventoryChange> autoAllowedDrifts = new ArrayList<>();
                PersistentObjectBatchInsertList<AppControlInventoryChange> toInsert =
                        new PersistentObjectBatchInsertList<>();
                // Unauthorized changes are queued for insert, maintenance-mode changes become
                // allow rules, and other types are counted but not stored. A failure on one item
                // logs it and moves on to the next.
                for (DenormalizedBinaryChangeInfo info : inventoryUpdates) {
                    try {
                        AppControlInventoryChange change = AppControlInventoryChange.fromBinaryInfo(info);
                        change.setHostGroupID(hostGroupID);
                        if (info.getAuthorizationType() == AuthorizationType.UNAUTHORIZED) {
                            toInsert.addWithThrow(change, transaction);
                        } else if (info.getAuthorizationType() == AuthorizationType.MAINTENANCE_MODE) {
                            autoAllowedDrifts.add(change);
                        }
                    } catch (MandatoryFieldMissingException e) {
                        log.warn("Skip processing this particular software changes item: " + e.getMessage());
                    } catch (Exception e) {
                        log.warn("Skip processing this particular software changes item. " +
                                "Unable to extract some Software Changes data reported by Agent", e);
                    }
                }

                // Runs after the loop so rows still held in the batch list by addWithThrow reach
                // the database.
                toInsert.flush(transaction);

                // Auto-allowing needs a ruleset ID, which exists only when whitelist mode equals
                // 1.
                if (rulesetId != null && !autoAllowedDrifts.isEmpty()) {
                    // The lambda cannot assign a local variable, so the holder carries the
                    // "ruleset changed" result out.
                    AtomicReference<Boolean> rulesetChangedRef = new AtomicReference<>(new Boolean(false));
                    // Reading the ruleset and adding rules happen under the ruleset update lock.
                    AppControlRulesetUtilities.withRulesetUpdateLock((Context)transaction.getContext(),
                            "update shared ruleset with auto authorized changes", () -> {
                                AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetId, transaction);
                                // File rulesets get rules built from hash, path, size and file
                                // name; other rulesets get hash and size only. The sets collapse
                                // infos that compare equal.
                                if (ruleset.isFileRuleset()) {
                                    Set<FileRuleInfo> fileRuleInfos = new HashSet<>();
                                    for (AppControlInventoryChange change : autoAllowedDrifts) {
                                        fileRuleInfos.add(new FileRuleInfo(change.getSha256(), change.getPath(),
                                                change.getSize(), change.getFileName()));
                                    }
                                    boolean rulesetChanged = AppControlRulesUpdate.addFileRules(rulesetId,
                                            fileRuleInfos, "allow", transaction);
                                    rulesetChangedRef.set(new Boolean(rulesetChanged));
                                } else {
                                    Set<HashRuleInfo> hashes = new HashSet<>();
                                    for (AppControlInventoryChange change : autoAllowedDrifts) {
                                        HashRuleInfo ruleInfo = new HashRuleInfo(change.getSha256(), change.getSize());
                                        hashes.add(ruleInfo);
                                    }

                                    boolean rulesetChanged = AppControlRulesUpdate.addRules(rulesetId,
                                            hashes, "allow", transaction);
                                    rulesetChangedRef.set(new Boolean(rulesetChanged));
                                }
                            });

                    // Hosts are notified only when adding rules actually changed the ruleset.
                    if (rulesetChangedRef.get().booleanValue()) {
                        List<Integer> hostsToUpdate;
                        // A shared ruleset means every host using it must update; otherwise only
                        // this host does.
                        if (AppControlRulesetPeer.isRulesetShared(rulesetId, transaction)) {
                            hostsToUpdate = new ArrayList<>(AppControlRulesetPeer.getHostIDsWithRuleset(rulesetId, transaction));
                        } else {
                            hostsToUpdate = Collections.singletonList(hostID);
                        }

                        // relays that serve rule sets need to update as well
                        if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction)) {
                            HostPeer.requireUpdateOnAllRelays(transaction);
                        }

                        // The update-now command is deferred until the transaction's changes are
                        // visible, so hosts that update fetch the new rules; a failure is only
                        // logged.
                        transaction.performWhenChangesVisible(() -> {
                            try {
                                new HostUpdateNowCommand(hostsToUpdate, transaction.getContext()).execute();
                            } catch (Exception e) {
                                log.warn("Failed to notify hosts that they should update now", e);
                            }
                        });
                    }
                }
            }

            // Create events are never returned; only security events go on to JSONEvent
            // conversion.
            return securityEvents;
        }

        /**
         * Folds the batch count into the run total. Example: batches of 3, 0 and 5 give a total of
         * 8 and a list of [3, 0, 5].
         */
        void postBatchUpdate() {
            //increment total events for all batches and clear the per-batch counter
            eventCountTotalForAllBatches += eventCountForCurrentBatch;
            eventNumPerBatch.add(eventCountForCurrentBatch);
            eventCountForCurrentBatch = 0;
        }

        void finalUpdate(HostUpdaterJob job, TNSession session) {
            // Nothing is reported when no create event was accepted in any batch, which includes
            // runs where the drift query failed or the host was already in state 2.
            if (eventCountTotalForAllBatches > 0) {

                //Create software changes detected event
                createSoftwareChangesDetectedSystemEvent(job, session);
                // The threshold check needs unauthorized drift in this run and a host not yet in
                // state 2; a negative threshold never raises the error. Example: threshold 100 and
                // a running count of 100 raise the error, and the host is poked either way.
                AppControlHost acHost = (AppControlHost)job.getHost().getExtension(AppControlPluginConstants.NAMESPACE);

                //check for threshold exceeded
                if (unauthorizedDriftForAllBatches > 0 && acHost.getDriftLimitState() != 2) {
                    //if number of drift events exceeds limit, spool active error
                    if (driftErrorThreshold >= 0 &&
                            (totalUnreviewedDrift >= driftErrorThreshold || driftCountFailed)) {
                        // Spools the error, moves the host to state 2 and deletes its change rows.
                        setDriftThresholdErrorOnHost(acHost, job, session);
                    }
                    //and alert the host if required
                    job.alertPokeForHostsRequired();
                }

                // update the summary agent reported host type for the platform to report in the metrics, and publish
                // the metrics
                job.getHost().populatePlatformSummaryFields(null);
                // The platform summary filled in just before supplies the platform value; each
                // counted authorization type then sets its own metric on the builder.
                DriftProcessorTelemetryEvent.EventBuilder telemetryEventBuilder =
                        new DriftProcessorTelemetryEvent.EventBuilder()
                                .withTenantGuid(session.getTenantInfo().getTenantGUID())
                                .withAgentVersion(job.getHost().getAgentVersion().toString())
                                .withPlatform(job.getHost().getSummaryAgentReportedHostType());
                authorizationTypeCounts.entrySet().stream()
                        .forEach(entry -> entry.getKey().setMetric(telemetryEventBuilder, entry.getValue().intValue()));
                DSTelemetry.getInstance().publishTelemetryEvent(telemetryEventBuilder);

                // The flag defaults to false when it cannot be read, and empty batch lists are not
                // sent.
                boolean hbEventRetrievalTelemetryFeatureFlag = FeatureFlagClient.instance().boolVariation(
                        DsmFeatureFlags.HEARTBEAT_EVENT_RETRIEVAL_TELEMETRY.getKey(), job.context.getTenantInfo().getID(), false);
                if (hbEventRetrievalTelemetryFeatureFlag && !eventNumPerBatch.isEmpty()) {
                    HeartbeatEventsStatisticsCollector.getInstance().addStats(EVENTTYPE_APPCONTROL, eventNumPerBatch);
                }
            }
        }

        /**
         * Order matters: spool the active error, set drift limit state 2 and save, then delete all
         * of the host's change rows. An SQLException stops the remaining steps and is only logged.
         */
        private void setDriftThresholdErrorOnHost(AppControlHost acHost, HostUpdaterJob job, TNSession session)  {
            try {
                job.spoolActiveErrorsOnError(
                        AppControlActiveHostErrorTypes.APP_CONTROL_DRIFT_THRESHOLD_ERROR, null,
                        AppControlActiveHostErrorTypes.APP_CONTROL_DRIFT_THRESHOLD_ERROR.getFailureEvent().getDescriptionResource(),
                        "", null);

                // State 2 makes processOneToken skip create events and finalUpdate skip this check
                // on later runs.
                acHost.setDriftLimitState(2);
                acHost.save(session);

                //now delete all existing software change entries for the host
                AppControlInventoryChangePeer.doDelete(AppControlInventoryChange.HOSTID.eq( job.getHostID()), session);
            } catch (SQLException ex) {
                log.error("Could not process drift threshold", ex);
            }
        }

        /**
         * The total number of accepted events is passed as the message argument; a save failure is
         * logged and not rethrown.
         */
        private void createSoftwareChangesDetectedSystemEvent(HostUpdaterJob job, TNSession session) {
            try {
                SystemEventPeer.saveEvent(
                        AppControlPluginConstants.SOFTWARE_CHANGES_DETECTED,
                        Host.class,
                        job.getHostID(),
                        job.getHostname(),
                        new Resource(AppControlPluginConstants.NAMESPACE,
                                "all.systemEvents.descriptions.softwareChangesDetected",
                                new Object[] {
                                        String.valueOf(eventCountTotalForAllBatches)
                                }),
                        session);
            } catch (SQLException ex) {
                log.error("Could not save system event", ex);
            }
        }

        /**
         * Copies only the fields present in the node and leaves the others at their defaults.
         * Where two keys map to one setter, the later one wins.
         */
        private DenormalizedBinaryChangeInfo convert(Host host, JsonNode jsonNode) {
            DenormalizedBinaryChangeInfo info = new DenormalizedBinaryChangeInfo(host);

            if (jsonNode.has("sha256")) {
                info.setSha256(jsonNode.get("sha256").asText());
            }
            if (jsonNode.has("sha1")) {
                info.setSha1(jsonNode.get("sha1").asText());
            }
            if (jsonNode.has("md5")) {
                info.setMd5(jsonNode.get("md5").asText());
            }
            if (jsonNode.has("size")) {
                info.setSize(jsonNode.get("size").asLong());
            }
            if (jsonNode.has("processName")) {
                info.setChangeByProcess(jsonNode.get("processName").asText());
            }
            if (jsonNode.has("pid")) {
                info.setChangeByProcessId(jsonNode.get("pid").asText());
            }
            if (jsonNode.has("procUser")) {
                info.setChangeByUser(jsonNode.get("procUser").asText());
            }
            if (jsonNode.has("procUid")) {
                info.setChangeByUserID(jsonNode.get("procUid").asText());
            }
            if (jsonNode.has("operationDate")) {
                // Jackson's asLong yields 0 for text that is not numeric, and that 0 is then
                // converted as a time.
                info.setChangeEventTime(DenormalizedBinaryInfo.convertTime(jsonNode.get("operationDate").asLong()));
            }
            if (jsonNode.has("fileName")) {
                info.setFileName(jsonNode.get("fileName").asText());
            }
            // When both fileName and imageName are present, the imageName value is kept.
            if (jsonNode.has("imageName")) {
                info.setFileName(jsonNode.get("imageName").asText());
            }
            if (jsonNode.has("path")) {
                info.setInstallPath(jsonNode.get("path").asText());
            }
            // When both path and imagePath are present, the imagePath value is kept.
            if (jsonNode.has("imagePath")) {
                info.setInstallPath(jsonNode.get("imagePath").asText());
            }
            // The integer becomes an AuthorizationType inside the setter, and that type decides
            // whether the change is stored as drift, added as an allow rule, or only counted.
            if (jsonNode.has("isAuthorized")) {
                info.setAuthorizationType(jsonNode.get("isAuthorized").asInt());
            }
            if (jsonNode.has("vendorName")) {
                info.setVendorName(jsonNode.get("vendorName").asText());
            }
            if (jsonNode.has("productName")) {
                info.setProductName(jsonNode.get("productName").asText());
            }
            if (jsonNode.has("fileVersion")) {
                info.setFileVersion(jsonNode.get("fileVersion").asText());
            }
            if (jsonNode.has("fileDescription")) {
                info.setFileDescription(jsonNode.get("fileDescription").asText());
            }

            if (jsonNode.has("createdTime")) {
                info.setCreateTime(DenormalizedBinaryInfo.convertTime(jsonNode.get("createdTime").asLong()));
            }
            if (jsonNode.has("lastModificationTime")) {
                info.setModifyTime(DenormalizedBinaryInfo.convertTime(jsonNode.get("lastModificationTime").asLong()));
            }

            return info;
        }
    }
}
