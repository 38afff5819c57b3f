/*
 * Aggregates integrity-monitoring events into in-memory counters and writes them out as
 * CounterIntegrity and CounterIntegrityKey rows. Each event passed to addToCounters lands in two
 * maps. One is a coarse bucket keyed by time, host, rule, status, severity and tag set. The other
 * is a finer bucket that also keys on change, type and key. initIntegrityRuleCache must run first
 * for rule lookups to work; without it, ransomwareState stays 0 and no counter matches are queued.
 * When a rule's coarse bucket is first created, a counter match is queued if that rule alerts;
 * flush then batch-inserts every bucket held.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.core.db.CounterTracker;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.integrity.alerts.AlertTypeIntegrityRuleAlert;
import com.pelsavio.ds.integrity.db.CounterIntegrity;
import com.pelsavio.ds.integrity.db.CounterIntegrityKey;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRule;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.platform.objects.alerts.ICounterMatch;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IntegrityCounterTracker extends CounterTracker {

    /**
     * One aggregated bucket; the same class serves both maps, and in the coarse map change,
     * integrityType and key stay null.
     */
    public static class IntegrityCompactCounter extends CompactCounter {

        public Integer integrityRuleID = null;
        public Integer status = null;
        public Integer severity = null;
        public Integer change = null;
        public String integrityType = null;
        public String key = null;
        public Integer ransomwareState = null;

        /**
         * Copies the base counter fields, then only the integrity fields that are set, so a null
         * field leaves whatever the CounterIntegrity already holds. integrityType, key and change
         * are not copied here.
         */
        public void populateCounterIntegrity(CounterIntegrity counter) {
            populateCounterPersistentObject(counter);
            if (integrityRuleID != null) {
                counter.setIntegrityRuleID(integrityRuleID);
            }
            if (status != null) {
                counter.setStatus(status);
            }
            if (severity != null) {
                counter.setSeverity(severity);
            }
            if (ransomwareState != null) {
                counter.setRansomwareState(ransomwareState);
            }
        }

        /**
         * Builds on populateCounterIntegrity, which accepts a CounterIntegrityKey and so needs it
         * to be a CounterIntegrity subtype. It then adds the key-specific fields, again skipping
         * nulls.
         */
        public void populateCounterIntegrityKey(CounterIntegrityKey counter) {
            populateCounterIntegrity(counter);
            if (key != null) {
                counter.setKey(key);
            }
            if (integrityType != null) {
                counter.setType(integrityType);
            }
            if (change != null) {
                counter.setChange(change);
            }
        }
    }

    /*
     * Map<Integer, IntegrityCompactCounter> is used to store counters for Integrity, Key.
     *
     * The Integer key is a Hash for the combination of
     * time, HostID, IntegrityRuleID, Status, Severity, TagSetID
     * (plus Change, Type and Key for the Key counters).
     */
    private final Map<Integer, IntegrityCompactCounter> compactCounterIntegritys = new HashMap<Integer, IntegrityCompactCounter>();
    private final Map<Integer, IntegrityCompactCounter> compactCounterIntegrityKeys = new HashMap<Integer, IntegrityCompactCounter>();
    /**
     * Rules by ID, filled on demand by getIntegrityRule; while it is null, initIntegrityRuleCache
     * has not run and every rule lookup returns null.
     */
    private HashMap<Integer, IntegrityRule> integrityRuleCache = null;
    /**
     * Overrides for the configured host and its profile chain; stays null when alerts are always
     * raised, so rules are then used without overrides.
     */
    private List<IntegrityRuleOverride> integrityRuleOverrides = null;
    /**
     * Rule IDs that already have a stored counter match for the host, checked before a new match
     * is queued.
     */
    private Set<Integer> integrityRuleCounterMatchCache = null;
    /**
     * Rule IDs that had no stored rule, so later lookups fail without another query; created on
     * the first miss.
     */
    private Set<Integer> integrityRuleIdsNotInDBCache = null;
    /**
     * Taken from the integrity-rule alert type configuration; when true, every rule is treated as
     * alerting.
     */
    private boolean alwaysAlertOnIntegrityRules = false;

    public Collection<IntegrityCompactCounter> getCompactCounterIntegritys() {
        return compactCounterIntegritys.values();
    }

    public Collection<IntegrityCompactCounter> getCompactCounterIntegrityKeys() {
        return compactCounterIntegrityKeys.values();
    }
    
    /*
     Prepares an empty rule cache that is filled lazily by getIntegrityRule. Unless alerts are
     always raised, the rule overrides for the host and its profile chain are loaded so they can
     be applied to each fetched rule. Rule IDs that already have a counter match for the host
     are remembered so no duplicate counter match is created.
     */
    public void initIntegrityRuleCache(IntegrityHost configurationIntegrityHost, TNSession connection) throws SQLException {
        integrityRuleCache = new HashMap<Integer, IntegrityRule>();
        alwaysAlertOnIntegrityRules = alwaysAlertOnIntegrity(connection);

        if (!alwaysAlertOnIntegrityRules) {
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(configurationIntegrityHost.getSecurityProfileID(), connection);
            integrityRuleOverrides = IntegrityRuleOverridePeer.getIntegrityRuleOverridesFor(configurationIntegrityHost.getHostID(), profileChain, connection);
        }
        integrityRuleCounterMatchCache = new HashSet<Integer>();
        Criteria counterMatchCriteria = new Criteria();
        counterMatchCriteria.where("HostID", configurationIntegrityHost.getHostID());
        List<CounterMatchIntegrityRule> counterMatchs = CounterMatchIntegrityRulePeer.doSelect(counterMatchCriteria, connection);
        
        for (CounterMatchIntegrityRule counterMatch : counterMatchs) {
            integrityRuleCounterMatchCache.add(counterMatch.getIntegrityRuleID());
        }
    }

    /**
     * Resolves a rule through the local cache, then the PersistentObjectCache, applying the loaded
     * overrides before caching it. Returns null when the cache is uninitialized, when the ID is a
     * known or new miss, or when any step throws; failures are logged, never rethrown.
     */
    public IntegrityRule getIntegrityRule(Integer ruleID, Integer hostID, TNSession con) {
        if (integrityRuleCache == null) {
            return null;
        }
        IntegrityRule rule = integrityRuleCache.get(ruleID);
        if (rule != null) {
            return rule;
        }
        try {
            // A remembered miss is turned into an exception so it takes the same
            // log-and-return-null path as a fresh miss.
            if (integrityRuleIdsNotInDBCache != null && integrityRuleIdsNotInDBCache.contains(ruleID)) {
                throw new Exception("Rule ID not found:" + ruleID);
            }
            List<Integer> ruleIDs = new ArrayList<Integer>(1);
            ruleIDs.add(ruleID);
            List<IntegrityRule> rules = PersistentObjectCache.getObjects(IntegrityRule.class, ruleIDs, con, false);
            if (rules.isEmpty()) {
            	if (integrityRuleIdsNotInDBCache == null) {
            		integrityRuleIdsNotInDBCache = new HashSet<Integer>();
            	}
            	integrityRuleIdsNotInDBCache.add(ruleID);
            	throw new Exception("Rule ID not found:" + ruleID + ". Will not query PersistentObjectCache/database again for this rule ID.");
            }
            Host host = HostPeer.retrieveByPK(hostID, con);
            // The chain here comes from the event's host, while the override list was loaded for
            // the host given to initIntegrityRuleCache.
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), con);
 
            if (integrityRuleOverrides != null) {
                IntegrityRuleOverridePeer.apply(rules, integrityRuleOverrides, false, profileChain);
            }
            // there should be only one rule in list.
            rule = rules.get(0);
            // Cached after overrides are applied, so later calls return the overridden rule
            // without reapplying them.
            integrityRuleCache.put(ruleID, rule);
            return rule;
        } catch (Exception ex) {
            log.error("Unable to load rule from cache", ex);
            return null;
        }
    }

    /**
     * False when the cache is uninitialized. When alerts are always raised, true for every rule
     * without loading it. Otherwise the rule's own alert flag, or false if the rule cannot be
     * loaded.
     */
    protected boolean alertForIntegrityRule(Integer ruleID, Integer hostID, TNSession con) {
        if (integrityRuleCache == null) {
            return false;
        }
        if (this.alwaysAlertOnIntegrityRules) {
            return true;
        }
        IntegrityRule rule = this.getIntegrityRule(ruleID, hostID, con);
        if (rule != null) {
            return rule.getAlert();
        }
        return false;
    }

    /**
     * A rule counts as ransomware when its name contains "ransomware" in any letter case, e.g.
     * "Ransomware Encryption Watch" gives true; a rule that cannot be loaded gives false.
     */
    protected boolean isRansomwareIntegrityRule (Integer ruleID, Integer hostID, TNSession con){
    	boolean result = false;
    	IntegrityRule rule = this.getIntegrityRule(ruleID, hostID, con);
    	if (rule == null) {
    		result = false;
    	}
    	else{
    		result = rule.getName().toLowerCase().contains("ransomware");
    	}
    	return result;
    }
    
    public void addToCounters(List<JSONEvent> events, boolean increment, TNSession session) {
        for (JSONEvent event : events) {
            addToCounters(event, increment, session);
        }
    }

    /**
     * Adds or removes one event's count in both maps; increment false undoes an earlier count.
     * Example: two events with the same time key, host, rule 5, status, severity and tag set share
     * one coarse bucket with value 2. If their Keyy values differ, they still get two key buckets
     * with value 1 each.
     */
    public void addToCounters(JSONEvent event, boolean increment, TNSession con) {

        long timeKey = getTimeKeyFromLogDate(event.getPropertyAsDate("LogDate"));

        //Add to Integrity counters
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(timeKey);
        hashCodeBuilder.append(event.getHostID());
        hashCodeBuilder.append(event.getPropertyAsInteger("IntegrityRuleID"));
        hashCodeBuilder.append(event.getPropertyAsInteger("Status"));
        hashCodeBuilder.append(event.getPropertyAsInteger("Severity"));
        hashCodeBuilder.append(event.getTagSetID());
        // Buckets are found by this int hash alone, so an equal field combination always lands in
        // the same existing bucket.
        int hash = hashCodeBuilder.toHashCode();
        IntegrityCompactCounter compactCounter = compactCounterIntegritys.get(hash);
        if (compactCounter == null) {
            compactCounter = new IntegrityCompactCounter();
            compactCounter.time = timeKey;
            compactCounter.hostID = event.getHostID();
            compactCounter.integrityRuleID = event.getPropertyAsInteger("IntegrityRuleID");
            compactCounter.status = event.getPropertyAsInteger("Status");
            compactCounter.severity = event.getPropertyAsInteger("Severity");
            // Computed only when the bucket is created; it may load the rule and its host through
            // database queries.
            compactCounter.ransomwareState = isRansomwareIntegrityRule (event.getPropertyAsInteger("IntegrityRuleID"), event.getHostID(), con) ? 1 : 0;
            compactCounter.tagSetID = event.getTagSetID();
            compactCounterIntegritys.put(hash, compactCounter);
            // Runs once per new coarse bucket, not per event, so a counter match is considered
            // only when a new combination first appears.
            processCounterIntegrity(compactCounter, con);
        }
        if (increment) {
            compactCounter.value++;
        } else {
            compactCounter.value--;
        }


        //Add to IntegrityKey counters
        hashCodeBuilder.append(event.getPropertyAsInteger("Change"));
        hashCodeBuilder.append(event.getPropertyAsString("Type"));
        hashCodeBuilder.append(event.getPropertyAsString("Keyy"));
        hash = hashCodeBuilder.toHashCode();
        compactCounter = compactCounterIntegrityKeys.get(hash);
        if (compactCounter == null) {
            compactCounter = new IntegrityCompactCounter();
            compactCounter.time = timeKey;
            compactCounter.hostID = event.getHostID();
            compactCounter.integrityRuleID = event.getPropertyAsInteger("IntegrityRuleID");
            compactCounter.status = event.getPropertyAsInteger("Status");
            compactCounter.severity = event.getPropertyAsInteger("Severity");
            compactCounter.ransomwareState = isRansomwareIntegrityRule (event.getPropertyAsInteger("IntegrityRuleID"), event.getHostID(), con) ? 1 : 0;
            compactCounter.change = event.getPropertyAsInteger("Change");
            compactCounter.integrityType = event.getPropertyAsString("Type");
            compactCounter.key = event.getPropertyAsString("Keyy");
            compactCounter.tagSetID = event.getTagSetID();
            // Key buckets never call processCounterIntegrity; counter matches are driven only by
            // the coarse map.
            compactCounterIntegrityKeys.put(hash, compactCounter);
        }
        if (increment) {
            compactCounter.value++;
        } else {
            compactCounter.value--;
        }
    }

    /**
     * Queues a match in the base class's counter-match list only when all of these hold: the
     * bucket has a rule, init has run, the host has no stored match for that rule, and the rule
     * alerts.
     */
    private void processCounterIntegrity(IntegrityCompactCounter compactCounter, TNSession con) {
        Integer integrityRuleID = compactCounter.integrityRuleID;
        Integer hostID = compactCounter.hostID;
        if ((integrityRuleID != null) && (integrityRuleCounterMatchCache != null) && (!integrityRuleCounterMatchCache.contains(integrityRuleID))
                && alertForIntegrityRule(integrityRuleID, hostID, con)) {
            CounterMatchIntegrityRule cm = new CounterMatchIntegrityRule();
            cm.setHostID(hostID);
            cm.setIntegrityRuleID(integrityRuleID);
            getCounterMatches().add(cm);
        }
    }

    /**
     * Looks up alert type configurations whose ResourceKey equals the integrity rule alert type's
     * key and uses AlertAlways from the first row; no row gives false.
     */
    private static boolean alwaysAlertOnIntegrity(TNSession connection) throws SQLException {
        List<AlertTypeConfiguration> alertTypes = AlertTypeConfigurationPeer.doSelect(new Criteria().where("ResourceKey", new AlertTypeIntegrityRuleAlert().getKey()), connection);

        if (alertTypes.size() > 0) {
            return alertTypes.get(0).getAlertAlways();
        } else {
            return false;
        }
    }

    /**
     * Turns every held bucket into a new row and inserts them through batch lists sized by
     * batchInsertPerRun, coarse counters first, then key counters. The buckets stay in both maps
     * afterwards.
     */
    public void flush(int batchInsertPerRun, TNSession con) throws SQLException {

        //Flush CompactCounterIntegritys to DB
        Set<Date> counterDates = new HashSet<Date>();
        PersistentObjectBatchInsertList<CounterIntegrity> counterIntegritysToInsert = new PersistentObjectBatchInsertList<CounterIntegrity>(batchInsertPerRun);
        for (IntegrityCompactCounter compactCounter : compactCounterIntegritys.values()) {
            CounterIntegrity counter = new CounterIntegrity();
            compactCounter.populateCounterIntegrity(counter);
            counterIntegritysToInsert.addWithThrow(counter, con);
            counterDates.add(counter.getCountDate());
        }
        counterIntegritysToInsert.flush(con);

        //Flush CompactCounterIntegrityKeys to DB
        PersistentObjectBatchInsertList<CounterIntegrityKey> counterIntegrityKeysToInsert = new PersistentObjectBatchInsertList<CounterIntegrityKey>(batchInsertPerRun);
        for (IntegrityCompactCounter compactCounter : compactCounterIntegrityKeys.values()) {
            CounterIntegrityKey counter = new CounterIntegrityKey();
            compactCounter.populateCounterIntegrityKey(counter);
            counterIntegrityKeysToInsert.addWithThrow(counter, con);
        }
        counterIntegrityKeysToInsert.flush(con);
    }

    /**
     * Moves an event's count from one tag set to another. It decrements the count under
     * tagSetIDWas, then increments the count under tagSetIDIs, and leaves the event carrying
     * tagSetIDIs. Other objects are ignored.
     */
    @Override
    public void addToTaggableCounters(ITagableObject object, Integer tagSetIDWas, Integer tagSetIDIs, TNSession con) {
        // 8 is the taggable object type of integrity events
        if ((object instanceof JSONEvent) && (object.getTagableObjectType() == 8)) {
            JSONEvent ie = (JSONEvent) object;
            ie.setTagSetID(tagSetIDWas);
            addToCounters(ie, false, con);
            ie.setTagSetID(tagSetIDIs);
            addToCounters(ie, true, con);
        }
    }

    /**
     * toSave is cast unchecked, so it must hold only CounterMatchIntegrityRule objects, as queued
     * by processCounterIntegrity.
     */
    @Override
    public void batchInsertCounterMatches(List<? extends ICounterMatch> toSave, TNSession con) throws SQLException {
        CounterMatchIntegrityRulePeer.doBatchInsert((List<CounterMatchIntegrityRule>) toSave, con);
    }
}
