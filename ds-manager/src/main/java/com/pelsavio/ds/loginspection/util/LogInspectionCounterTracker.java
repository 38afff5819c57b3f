/*
 * Keeps in-memory counts of log inspection events in two maps and writes them out as counter rows.
 * One map is keyed by time bucket, host, rule, OSSEC level, OSSEC rule ID and tag set. The other
 * uses the same fields plus the OSSEC description. addToCounters finds or creates the counter for
 * an event and adds or subtracts one. When a counter in the first map is first created,
 * processCounterLogInspection may queue a counter match if the rule should alert. That check needs
 * initLogInspectionRuleCache to have run; until then no match is queued. flush batch-inserts both
 * maps, and addToTaggableCounters moves one count from an old tag set to a new one.
 */
package com.pelsavio.ds.loginspection.util;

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
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.alerts.AlertTypeLogInspectionRuleAlert;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescription;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspection;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspectionPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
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
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class LogInspectionCounterTracker extends CounterTracker
{

    /**
     * Adds the log inspection rule and OSSEC fields to the base compact counter; a null field is
     * skipped when populating, so the persistent object keeps whatever value it already had for
     * it.
     */
    public static class LogInspectionCompactCounter extends CompactCounter
    {

        public Integer logInspectionRuleID = null;
        public Integer ossecLevel = null;
        public Integer ossecRuleID = null;
        public String ossecDescription = null;

        /**
         * Copies the base counter fields first, then each non-null log inspection field.
         */
        public void populateCounterLogInspection(CounterLogInspection counter)
        {
            populateCounterPersistentObject(counter);
            if (logInspectionRuleID != null)
            {
                counter.setLogInspectionRuleID(this.logInspectionRuleID);
            }
            if (ossecLevel != null)
            {
                counter.setOSSECLevel(this.ossecLevel);
            }
            if (ossecRuleID != null)
            {
                counter.setOSSECRuleID(this.ossecRuleID);
            }
        }

        /**
         * Passing the description counter to populateCounterLogInspection works because it is
         * accepted as a CounterLogInspection, so the rule and OSSEC fields are filled before the
         * description.
         */
        public void populateCounterLogInspectionDescription(CounterLogInspectionDescription counter)
        {
            populateCounterLogInspection(counter);
            if (ossecDescription != null)
            {
                counter.setOSSECDescription(this.ossecDescription);
            }
        }
    }
    /**
     * Keyed by a hash of the counter fields, not by the fields themselves. Colliding keys are
     * placed at the next free integer slot (linear probing), so a lookup must compare fields with
     * sameFields. Counters here keep ossecDescription null.
     */
    private final Map<Integer, LogInspectionCompactCounter> compactCounterLogInspection = new HashMap<Integer, LogInspectionCompactCounter>();
    /**
     * Same probing scheme as compactCounterLogInspection, but the hash and the field match also
     * cover the OSSEC description.
     */
    private final Map<Integer, LogInspectionCompactCounter> compactCounterLogInspectionDescriptions = new HashMap<Integer, LogInspectionCompactCounter>();
    /**
     * Null until initLogInspectionRuleCache runs, and while it is null alertForLogInspectionRule
     * returns false. Rules are added lazily, with overrides already applied.
     */
    private HashMap<Integer, LogInspectionRule> logInspectionRuleCache = null;
    /**
     * Only loaded when always-alert is off; otherwise it stays null and no overrides are applied
     * to loaded rules.
     */
    private List<LogInspectionRuleOverride> logInspectionRuleOverrides = null;
    /**
     * Rule IDs that already have a counter match row for the host; processCounterLogInspection
     * skips these rules.
     */
    private Set<Integer> logInspectionRuleCounterMatchCache = null;
    private boolean alwaysAlertOnLogInspectionRules = false;

    public Collection<LogInspectionCompactCounter> getCompactCounterLogInspection()
    {
        return compactCounterLogInspection.values();
    }

    public Collection<LogInspectionCompactCounter> getCompactCounterLogInspectionDescriptions()
    {
        return compactCounterLogInspectionDescriptions.values();
    }

    /**
     * Must run before events are counted if counter matches are wanted. It resets the rule cache,
     * reads the always-alert setting, loads overrides for the host and its security profile
     * inheritance chain, and records which rules already have counter matches for the host.
     */
    public void initLogInspectionRuleCache(LogInspectionHost logInspectionHost, TNSession connection) throws SQLException
    {
        logInspectionRuleCache = new HashMap<Integer, LogInspectionRule>();
        alwaysAlertOnLogInspectionRules = alwaysAlertOnLogInspection(connection);
        // Overrides are not needed when always alerting, because alertForLogInspectionRule returns
        // true before it looks at any rule.
        if (!alwaysAlertOnLogInspectionRules)
        {
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(logInspectionHost.getSecurityProfileID(), connection);
            logInspectionRuleOverrides = LogInspectionRuleOverridePeer.getLogInspectionRuleOverridesFor(logInspectionHost.getHostID(), profileChain, connection);
        }
        logInspectionRuleCounterMatchCache = new HashSet<Integer>();
        Criteria counterMatchCriteria = new Criteria();
        counterMatchCriteria.where("HostID", logInspectionHost.getHostID());
        counterMatchCriteria.where(Where.AND, new Where("LogInspectionRuleID", Where.IS_NOT_NULL));
        List<CounterMatchLogInspection> counterMatchs = CounterMatchLogInspectionPeer.doSelect(counterMatchCriteria, connection);
        for (CounterMatchLogInspection counterMatch : counterMatchs)
        {
            logInspectionRuleCounterMatchCache.add(counterMatch.getLogInspectionRuleID());
        }
    }

    /**
     * A rule alerts when its alert flag is set and its minimum severity is at most the given
     * severity. For example, with a minimum of 6, severity 5 gives false and severity 6 gives
     * true. On a cache miss the rule is loaded and overrides are applied using the host's profile
     * chain before it is cached. Any failure is logged at trace level and gives false without
     * caching, so the next call tries again.
     */
    protected boolean alertForLogInspectionRule(Integer ruleID, Integer hostID, int severity, TNSession connection)
    {
        if (logInspectionRuleCache == null)
        {
            return false;
        }
        if (alwaysAlertOnLogInspectionRules)
        {
            return true;
        }
        //Check the logInspectionRuleCache
        LogInspectionRule rule = logInspectionRuleCache.get(ruleID);
        if (rule == null)
        {
            try
            {
                List<Integer> ids = new ArrayList<Integer>(1);
                ids.add(ruleID);
                List<LogInspectionRule> rules = PersistentObjectCache.getObjects(LogInspectionRule.class, ids, connection, false);
                if (rules.isEmpty())
                {
                    // Throwing sends the not-found case into the catch below, so an unknown rule
                    // ID gives false.
                    throw new Exception("Rule ID not found:" + ruleID);
                }
                Host host = HostPeer.retrieveByPK(hostID, connection);
                LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), connection);
                if (logInspectionRuleOverrides != null)
                {
                    LogInspectionRuleOverridePeer.apply(rules, logInspectionRuleOverrides, false, profileChain);
                }
                rule = rules.get(0);
                // Cached before the alert test, so rules that do not alert are also served from
                // the cache next time.
                logInspectionRuleCache.put(ruleID, rule);
                if (!rule.getAlert())
                {
                    return false;
                }
                if (rule.getAlertMinSeverity() <= severity)
                {
                    return true;
                }
                return false;
            }
            catch (Exception ex)
            {
                log.trace("Unable to load rule from cache", ex);
                return false;
            }
        }
        else
        {
            // Same test as in the load branch above, written the other way round.
            if (rule.getAlert())
            {
                if (rule.getAlertMinSeverity() > severity)
                {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Each event is counted on its own with the same increment direction and session.
     */
    public void addToCounters(List<JSONEvent> events, boolean increment, TNSession session)
    {
        for (JSONEvent event : events)
        {
            addToCounters(event, increment, session);
        }
    }

    /**
     * LogDate is turned into a time bucket, so events in the same bucket with equal fields share
     * one counter. The hash is only the starting slot; the probe loop finds the matching counter
     * or the first empty slot. The builder is reused for the description map, so the second hash
     * covers every field of the first plus the description.
     */
    public void addToCounters(JSONEvent event, boolean increment, TNSession con)
    {
        long timeKey = getTimeKeyFromLogDate(event.getPropertyAsDate("LogDate"));
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(timeKey);
        hashCodeBuilder.append(event.getHostID());
        hashCodeBuilder.append(event.getPropertyAsInteger("LogInspectionRuleID"));
        hashCodeBuilder.append(event.getPropertyAsInteger("OSSEC_Level"));
        hashCodeBuilder.append(event.getPropertyAsInteger("OSSEC_RuleID"));
        hashCodeBuilder.append(event.getTagSetID());
        int hash = hashCodeBuilder.toHashCode();

        LogInspectionCompactCounter compactCounter = compactCounterLogInspection.get(hash);
        // Linear probe: if the slot holds a counter with other fields, try the next integer. For
        // example, two keys both hashing to 100 end up at 100 and 101.
        while (compactCounter != null && !sameFields(compactCounter, timeKey, event, null))
        {
            compactCounter = compactCounterLogInspection.get(++hash);
        }
        if (compactCounter == null)
        {
            compactCounter = new LogInspectionCompactCounter();
            compactCounter.time = timeKey;
            compactCounter.hostID = event.getHostID();
            compactCounter.logInspectionRuleID = event.getPropertyAsInteger("LogInspectionRuleID");
            compactCounter.ossecLevel = event.getPropertyAsInteger("OSSEC_Level");
            compactCounter.ossecRuleID = event.getPropertyAsInteger("OSSEC_RuleID");
            compactCounter.tagSetID = event.getTagSetID();
            // Stored at the first empty slot the probe reached, so later lookups for these fields
            // stop here.
            compactCounterLogInspection.put(hash, compactCounter);
            // Runs only when a key is first seen, not for every event, so the alert check is made
            // once per counter.
            processCounterLogInspection(compactCounter, con);
        }
        // A decrement is applied even to a counter created just now by this call.
        if (increment)
        {
            compactCounter.value += 1;
        }
        else
        {
            compactCounter.value -= 1;
        }

        // HashCodeBuilder keeps its running total after toHashCode, so appending the description
        // extends the earlier hash instead of starting over.
        hashCodeBuilder.append(event.getPropertyAsString("OSSEC_Description"));
        hash = hashCodeBuilder.toHashCode();
        compactCounter = compactCounterLogInspectionDescriptions.get(hash);
        // The description is passed here so sameFields also compares it; the first map passes
        // null, which equals the unset description of those counters.
        while (compactCounter != null && !sameFields(compactCounter, timeKey, event, event.getPropertyAsString("OSSEC_Description")))
        {
            compactCounter = compactCounterLogInspectionDescriptions.get(++hash);
        }
        // Description counters never call processCounterLogInspection, so counter matches come
        // only from the first map.
        if (compactCounter == null)
        {
            compactCounter = new LogInspectionCompactCounter();
            compactCounter.time = timeKey;
            compactCounter.hostID = event.getHostID();
            compactCounter.logInspectionRuleID = event.getPropertyAsInteger("LogInspectionRuleID");
            compactCounter.ossecLevel = event.getPropertyAsInteger("OSSEC_Level");
            compactCounter.ossecRuleID = event.getPropertyAsInteger("OSSEC_RuleID");
            compactCounter.ossecDescription = event.getPropertyAsString("OSSEC_Description");
            compactCounter.tagSetID = event.getTagSetID();
            compactCounterLogInspectionDescriptions.put(hash, compactCounter);
        }
        if (increment)
        {
            compactCounter.value += 1;
        }
        else
        {
            compactCounter.value -= 1;
        }
    }

    /**
     * Objects.equals treats two nulls as equal, so events missing a property still merge into the
     * same counter.
     */
    private static boolean sameFields(LogInspectionCompactCounter c, long timeKey, JSONEvent event, String description)
    {
        return c.time == timeKey
                && Objects.equals(c.hostID, event.getHostID())
                && Objects.equals(c.logInspectionRuleID, event.getPropertyAsInteger("LogInspectionRuleID"))
                && Objects.equals(c.ossecLevel, event.getPropertyAsInteger("OSSEC_Level"))
                && Objects.equals(c.ossecRuleID, event.getPropertyAsInteger("OSSEC_RuleID"))
                && Objects.equals(c.tagSetID, event.getTagSetID())
                && Objects.equals(c.ossecDescription, description);
    }

    /**
     * Queues a counter match only when all of these hold: the counter has a rule ID,
     * initLogInspectionRuleCache has run, the host has no existing match for the rule, the OSSEC
     * level is present, and the rule alerts at that level. The OSSEC level is used as the
     * severity.
     */
    private void processCounterLogInspection(LogInspectionCompactCounter compactCounter, TNSession connection)
    {
        // This only runs when a new, unique, counter is added
        Integer logInspectionRuleID = compactCounter.logInspectionRuleID;
        Integer hostID = compactCounter.hostID;
        if (logInspectionRuleID != null && logInspectionRuleCounterMatchCache != null && !logInspectionRuleCounterMatchCache.contains(logInspectionRuleID))
        {
            if (compactCounter.ossecLevel != null && alertForLogInspectionRule(logInspectionRuleID, hostID, compactCounter.ossecLevel, connection))
            {
                CounterMatchLogInspection cm = new CounterMatchLogInspection();
                cm.setHostID(hostID);
                cm.setLogInspectionRuleID(logInspectionRuleID);
                getCounterMatches().add(cm);
            }
        }
    }

    /**
     * Looks up the alert type configuration by the resource key of the log inspection rule alert.
     * It uses the first row's AlertAlways value and gives false if no row exists.
     */
    private static boolean alwaysAlertOnLogInspection(TNSession connection) throws SQLException
    {
        List<AlertTypeConfiguration> alertTypes =
                AlertTypeConfigurationPeer.doSelect(
                new Criteria().where("ResourceKey", new AlertTypeLogInspectionRuleAlert().getKey()),
                connection);
        if (alertTypes.size() > 0)
        {
            return alertTypes.get(0).getAlertAlways();
        }
        return false;
    }

    /**
     * Each compact counter becomes a new persistent row. Rows are sent in batches of
     * batchInsertPerRun, and the final flush call writes any remainder. The plain counters are
     * written fully before the description counters.
     */
    public void flush(int batchInsertPerRun, TNSession session) throws SQLException
    {
        //LogInspection Counters
        Set<Date> counterDates = new HashSet<Date>();
        PersistentObjectBatchInsertList<CounterLogInspection> counterLogInspectionsToInsert = new PersistentObjectBatchInsertList<CounterLogInspection>(batchInsertPerRun);
        for (LogInspectionCompactCounter compactCounter : compactCounterLogInspection.values())
        {
            CounterLogInspection counter = new CounterLogInspection();
            compactCounter.populateCounterLogInspection(counter);
            counterLogInspectionsToInsert.addWithThrow(counter, session);
            counterDates.add(counter.getCountDate());
        }
        // Writes any rows still buffered below the batch size; without it those would never be
        // inserted.
        counterLogInspectionsToInsert.flush(session);

        //LogInspectionProgram Counters
        PersistentObjectBatchInsertList<CounterLogInspectionDescription> counterLogInspectionProgramsToInsert = new PersistentObjectBatchInsertList<CounterLogInspectionDescription>(batchInsertPerRun);
        for (LogInspectionCompactCounter compactCounter : compactCounterLogInspectionDescriptions.values())
        {
            CounterLogInspectionDescription counter = new CounterLogInspectionDescription();
            compactCounter.populateCounterLogInspectionDescription(counter);
            counterLogInspectionProgramsToInsert.addWithThrow(counter, session);
        }
        counterLogInspectionProgramsToInsert.flush(session);
    }

    /**
     * Moves one count between tag sets by decrementing under tagSetIDWas and then incrementing
     * under tagSetIDIs. The event's tag set ID is changed in place and is left at tagSetIDIs.
     * Other objects are ignored.
     */
    public void addToTaggableCounters(ITagableObject object, Integer tagSetIDWas, Integer tagSetIDIs, TNSession connection)
    {
        if (object instanceof JSONEvent)
        {
            // 16 is the tagable object type of log inspection events
            if (object.getTagableObjectType() == 16)
            {
                JSONEvent le = (JSONEvent) object;
                le.setTagSetID(tagSetIDWas);
                addToCounters(le, false, connection);
                le.setTagSetID(tagSetIDIs);
                addToCounters(le, true, connection);
            }
        }
    }

    /**
     * The list is cast without a check, so callers must pass only CounterMatchLogInspection
     * elements.
     */
    public void batchInsertCounterMatches(List<? extends ICounterMatch> toSave, TNSession connection) throws SQLException
    {
        CounterMatchLogInspectionPeer.doBatchInsert((List<CounterMatchLogInspection>) toSave, connection);
    }
}
