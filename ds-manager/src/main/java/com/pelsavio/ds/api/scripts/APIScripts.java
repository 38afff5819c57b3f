/*
 * Simulates recommendation scans for a host and keeps per-tenant rule lookups in a static map
 * shared by all callers. simulateRecoScan first calls initialize. It then resolves each requested
 * assign or unassign TBUID to a detection rule TBUID through the index table and creates
 * recommendations for each one it finds. When at least one was created, it updates the host's
 * engine state, rebuilds the stored reco scan record from the in-memory store and tells other
 * nodes to reload that host. initialize loads five rule tables into a RuleMaps for the tenant and
 * prints a TBUID-to-name map grouped by type to standard output.
 */
package com.pelsavio.ds.api.scripts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranotix.manager.core.db.DetectionRule;
import com.dranotix.manager.core.db.DetectionRulePeer;
import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.HostRecoMemStore;
import com.dranotix.manager.core.db.HostRecoStore;
import com.dranotix.manager.core.db.HostRecoStorePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class APIScripts {
    private static final Log log = LogFactory.getLog(APIScripts.class);
    /**
     * Holds one RuleMaps per tenant for the life of the class. A plain HashMap is used, so every
     * read and write in this class synchronizes on the map itself.
     */
    private static Map<TenantInfo,RuleMaps> tenantRuleMaps = new HashMap<>();


    /**
     * Returns a summary such as "Recommended 2 rules". If a TBUID is not in the index table, it is
     * logged and skipped rather than raising an error.
     */
    public static String simulateRecoScan(Integer hostID, String[] assignArray, String[] unassignArray, Context context) throws Exception {
        log.info("Starting simulateRecoScan for tenant " + context.getTenantInfo().getID());
        initialize(context);

        // load assign and unassign rules
        Map<String, String> assignMap = new HashMap<>();
        // Both maps go from the assign TBUID to the detection rule TBUID. If two indexes share an
        // assign TBUID, the one read later overwrites the earlier entry.
        Map<String, String> unassignMap = new HashMap<>();
        int count = 0;
        try (TNConnection connection = context.beginConnection()) {
            // Index entries whose info comes back null are ignored. An index therefore counts
            // toward neither map, even though the log line reports the full array length.
            int[] allIndexesArray = DetectionRuleToIndexPeer.getAllIndexesArray(context, connection);
            log.info("Loaded " + allIndexesArray.length + " detection rules");
            for (int i : allIndexesArray) {
                DetectionRuleToIndexPeer.IndexInfo indexInfo = DetectionRuleToIndexPeer.getIndexInfo(i, connection);
                if (indexInfo != null) {
                    if (indexInfo.isAssign())
                        assignMap.put(indexInfo.getAssignTBUID(), indexInfo.getDetectionRuleTBUID());
                    else
                        unassignMap.put(indexInfo.getAssignTBUID(), indexInfo.getDetectionRuleTBUID());
                }
            }

            log.info(assignMap.size() + " detection rules available for assignment");
            log.info(unassignMap.size() + " detection rules available for unassignment");

            // A null array skips its whole pass. For example, 3 assign TBUIDs with 2 found plus 1
            // found unassign TBUID gives count 3.
            if (assignArray != null) {
                for (String ruleTBUID : assignArray) {
                    log.info("Testing assign rule TBUID: " + ruleTBUID);
                    String detectionTBUID = assignMap.get(ruleTBUID);
                    if (detectionTBUID != null) {
                        log.info("Found detectionRuleTBUID: " + detectionTBUID);
                        // Assign and unassign both make the same call with the same flags. Only
                        // the map used to resolve the TBUID differs between them.
                        HostRecoMemQuery.createRecommendations(hostID, detectionTBUID, false, false, false, connection);
                        count ++;
                        log.info("Recommendation created for " + ruleTBUID + "/" + detectionTBUID);
                    } else {
                        log.info("No assign detection rule found for " + ruleTBUID);
                    }
                }
            }
            if (unassignArray != null) {
                for (String ruleTBUID : unassignArray) {
                    log.info("Testing unassign rule TBUID: " + ruleTBUID);
                    String detectionTBUID = unassignMap.get(ruleTBUID);
                    // This logs before the null check, so a TBUID that is not found prints "null"
                    // here before the not-found message.
                    log.info("Found detectionRuleTBUID: " + detectionTBUID);
                    if (detectionTBUID != null) {
                        HostRecoMemQuery.createRecommendations(hostID, detectionTBUID, false, false, false, connection);
                        count ++;
                        log.info("Recommendation created for " + ruleTBUID + "/" + detectionTBUID);
                    } else {
                        log.info("No unassign detection rule found for " + ruleTBUID);
                    }
                }
            }

            log.info("Total of " + count + " recommendation" + (count == 1 ? "" : "s") + " created");

            // Rebuild recommendations in DB
            if (count > 0) {
                // The host is loaded by primary key and changed on the same connection that
                // created the recommendations.
                Host host = HostPeer.retrieveByPK(hostID, connection);
                host.setDetectionEngineState(1);
                host.setLastDetectionEngineExecution(new Date());
                log.info("DetectionEngineState updated for host " + host.getHostID());
                host.save(connection);

                // Existing rows for the host are deleted first. After that, the save below leaves
                // the record built from the current in-memory store.
                HostRecoStorePeer.doDelete(new Where("HostID", hostID), connection); // clear database store

                HostRecoMemStore store = HostRecoMemDb.getHostRecommendationStore(hostID, true, connection); // reload cache
                // The new database record takes its scan data directly from the records of the
                // in-memory store obtained just above.
                HostRecoStore db_store = new HostRecoStore();
                db_store.setHostID(hostID);
                db_store.setRecoScanStore(store.getRecords());
                db_store.save(connection); // rebuild reco scan store

                // The notify call takes a list, so the single host is wrapped in a one-element
                // list.
                List<Integer> hostList = new ArrayList<>();
                hostList.add(hostID);
                HostRecoMemDb.notifyOtherNodesToReloadForHosts(hostList, connection);
                log.info("Reco Scan table updated for host " + host.getHostID());
            }
        }

        // A count of 1 gives "Recommended 1 rule", and any other count, including 0, uses "rules".
        return "Recommended " + count + (count == 1 ? " rule" : " rules");
    }

    /**
     * Returns "true" or "false" as a string. A tenant that already has an entry returns "true" at
     * once, without reloading. The whole load runs while the shared map is locked, so callers for
     * any other tenant wait until it finishes.
     */
    public static String initialize(Context context) {
        boolean rc = true;
        // fill the maps
        synchronized (tenantRuleMaps) {
            RuleMaps ruleMaps = tenantRuleMaps.get(context.getTenantInfo());
            if (ruleMaps != null) {
                log.info("Tenant " + context.getTenantInfo().getID() + " already initialized");
            } else {
                ruleMaps = new RuleMaps();

                log.info("Initializing tenant " + context.getTenantInfo().getID());
                // Gson logging is turned off during the load. The old level is restored after the
                // try/catch, so it comes back whether the load succeeds or throws an Exception.
                Level oldLevel = Logger.getLogger("com.google.gson").getLevel();
                Logger.getLogger("com.google.gson").setLevel(Level.OFF);
                try (TNConnection connection = context.beginConnection()) {
                    // detection rules
                    List<DetectionRule> detectionRuleList = DetectionRulePeer.doSelect(new Criteria(), connection);
                    for (DetectionRule detectionRule : detectionRuleList) {
                        ruleMaps.detectionRuleMap.put(detectionRule.getDetectionRuleID(), detectionRule);

                        // Pre-load the cache
                        DetectionRuleToIndexPeer.getIndexForTBUID(detectionRule.getTBUID(), connection);
                    }
                    log.info("Found " + detectionRuleList.size() + " DetectionRule objects");

                    // integrity rules
                    List<IntegrityRule> integrityRuleList = IntegrityRulePeer.doSelect(new Criteria(), connection);
                    for (IntegrityRule integrityRule : integrityRuleList) {
                        ruleMaps.integrityRuleMap.put(integrityRule.getIntegrityRuleID(), integrityRule);
                    }
                    log.info("Found " + integrityRuleList.size() + " IntegrityRule objects");

                    // log inspection rules
                    List<LogInspectionRule> logInspectionRuleList = LogInspectionRulePeer.doSelect(new Criteria(), connection);
                    for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
                        ruleMaps.logInspectionRuleMap.put(logInspectionRule.getLogInspectionRuleID(), logInspectionRule);
                    }
                    log.info("Found " + logInspectionRuleList.size() + " LogInspectionRule objects");

                    // payload filter rules
                    List<PayloadFilter2> payloadFilterList = PayloadFilter2Peer.doSelect(new Criteria(), connection);
                    for (PayloadFilter2 payloadFilter : payloadFilterList) {
                        ruleMaps.payloadFilterMap.put(payloadFilter.getPayloadFilter2ID(), payloadFilter);
                    }
                    log.info("Found " + payloadFilterList.size() + " PayloadFilter2 objects");

                    // connection types
                    List<ConnectionType> connectionTypeList = ConnectionTypePeer.doSelect(new Criteria(), connection);
                    for (ConnectionType connectionType : connectionTypeList) {
                        ruleMaps.connectionTypeMap.put(connectionType.getConnectionTypeID(), connectionType);
                    }
                    log.info("Found " + connectionTypeList.size() + " ConnectionType objects");

                    // resolve index info

                    Map<String, Map<String, String>> typeMap = new HashMap<>();

                    // The second pass over all indexes skips three kinds of entry: those with no
                    // info, those whose detection rule was not loaded, and those whose detection
                    // rule is disabled.
                    for (int i : DetectionRuleToIndexPeer.getAllIndexesArray(context, connection)) {
                        DetectionRuleToIndexPeer.IndexInfo indexInfo = DetectionRuleToIndexPeer.getIndexInfo(i, connection);
                        if (indexInfo == null) {
                            log.info("No index info for index " + i + ". Skipping.");
                            continue;
                        }
                        DetectionRule detectionRule = ruleMaps.detectionRuleMap.get(indexInfo.getDetectionRuleID());
                        if (detectionRule == null) {
                            log.info("No detection rule for index " + i + ". Skipping.");
                            continue;
                        }
                        if (detectionRule.isDisabled()) {
                            log.info("Detection rule for index " + i + " is disabled. Skipping.");
                            continue;
                        }

                        // The element type is mapped to an output key. INTEGRITYRULE becomes
                        // INTEGRITYMONITORINGRULE. PAYLOADFILTER is split in two by the detection
                        // rule's name. Any other type hits the default continue, which moves the
                        // index loop on to the next index.
                        String type = indexInfo.getElementType().toString();
                        switch (type) {
                            case "APPLICATIONTYPE":
                                type = "APPLICATIONTYPE";
                                break;
                            case "INTEGRITYRULE":
                                type = "INTEGRITYMONITORINGRULE";
                                break;
                            case "LOGINSPECTIONRULE":
                                type = "LOGINSPECTIONRULE";
                                break;
                            case "PAYLOADFILTER":
                                // A detection rule named "Uxyz" files its payload filter under
                                // INTRUSIONPREVENTIONRULE_UNASSIGN. A name such as "Axyz" files it
                                // under the ASSIGN key.
                                if (detectionRule.getName().startsWith("U"))
                                    type = "INTRUSIONPREVENTIONRULE_UNASSIGN";
                                else
                                    type = "INTRUSIONPREVENTIONRULE_ASSIGN";

                                break;
                            default:
                                continue;
                        }

                        // The inner map for a type is created the first time that type is seen. It
                        // stays in typeMap even if no name is added to it below.
                        Map<String, String> tbuidMap = typeMap.get(type);
                        if (tbuidMap == null) {
                            tbuidMap = new HashMap<>();
                            typeMap.put(type, tbuidMap);
                        }

                        // Each case looks up the assign object ID in the matching RuleMaps map and
                        // records TBUID to name. If the object is missing, nothing is added. Both
                        // intrusion prevention keys read the same payload filter map.
                        switch (type) {
                            case "APPLICATIONTYPE": {
                                ConnectionType connectionType = ruleMaps.connectionTypeMap.get(indexInfo.getAssignObjectID());
                                if (connectionType != null)
                                    tbuidMap.put(indexInfo.getAssignTBUID(), connectionType.getName());
                                break;
                            }
                            case "INTEGRITYMONITORINGRULE": {
                                IntegrityRule integrityRule = ruleMaps.integrityRuleMap.get(indexInfo.getAssignObjectID());
                                if (integrityRule != null)
                                    tbuidMap.put(indexInfo.getAssignTBUID(), integrityRule.getName());
                                break;
                            }
                            case "LOGINSPECTIONRULE": {
                                LogInspectionRule logInspectionRule = ruleMaps.logInspectionRuleMap.get(indexInfo.getAssignObjectID());
                                if (logInspectionRule != null)
                                    tbuidMap.put(indexInfo.getAssignTBUID(), logInspectionRule.getName());
                                break;
                            }
                            case "INTRUSIONPREVENTIONRULE_ASSIGN": {
                                PayloadFilter2 payloadFilter = ruleMaps.payloadFilterMap.get(indexInfo.getAssignObjectID());
                                if (payloadFilter != null)
                                    tbuidMap.put(indexInfo.getAssignTBUID(), payloadFilter.getName());
                                break;
                            }
                            case "INTRUSIONPREVENTIONRULE_UNASSIGN": {
                                PayloadFilter2 payloadFilter = ruleMaps.payloadFilterMap.get(indexInfo.getAssignObjectID());
                                if (payloadFilter != null)
                                    tbuidMap.put(indexInfo.getAssignTBUID(), payloadFilter.getName());
                                break;
                            }
                        }
                    }

                    // The dump goes to standard output rather than the logger. typeMap is local to
                    // this call, so only ruleMaps is kept once the method ends.
                    System.out.println();
                    System.out.println("TBUIDMAP>");
                    Gson gson = new GsonBuilder().enableComplexMapKeySerialization().disableHtmlEscaping().setPrettyPrinting().create();
                    System.out.println(gson.toJson(typeMap));
                    System.out.println("<TBUIDMAP");
                    System.out.println();

                    // The tenant is stored only after every table has loaded. If anything throws
                    // before this point, no entry is stored, and the next initialize call tries
                    // the full load again.
                    tenantRuleMaps.put(context.getTenantInfo(),ruleMaps);
                } catch (Exception ex) {
                    // Any failure during the load is logged and turned into a "false" result
                    // instead of being thrown to the caller.
                    log.error("Could not initialize TBUID maps", ex);
                    rc = false;
                }
                Logger.getLogger("com.google.gson").setLevel(oldLevel);
                log.info("Initialization for tenant " + context.getTenantInfo().getID() + " complete");
            }
        }

        log.info("Returning " + rc);
        return Boolean.toString(rc);
    }

    /**
     * Reads under the same lock as initialize. A call made while a load is running therefore waits
     * and then sees the finished result.
     */
    public static String isInitialized(Context context) {
        boolean flag;
        synchronized (tenantRuleMaps) {
            flag = tenantRuleMaps.get(context.getTenantInfo()) != null;
        }

        log.info("isInitialized: " + flag);
        return Boolean.toString(flag);
    }

    /**
     * Passes the host ID on as a string. A null hostID becomes the text "null".
     */
    public static void reloadRecoStore(Integer hostID, Context context) {
        HostRecoMemDb.reloadHostRecoStore(String.valueOf(hostID), context);
    }

    /**
     * Each map is keyed by the entity's own ID column. These maps are filled only by initialize,
     * and here they are read only by its index pass.
     */
    static class RuleMaps {
        Map<Integer, DetectionRule> detectionRuleMap = new HashMap<>();
        Map<Integer, IntegrityRule> integrityRuleMap = new HashMap<>();
        Map<Integer, LogInspectionRule> logInspectionRuleMap = new HashMap<>();
        Map<Integer, PayloadFilter2> payloadFilterMap = new HashMap<>();
        Map<Integer, ConnectionType> connectionTypeMap = new HashMap<>();
    }
}
