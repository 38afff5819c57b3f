/*
 * Generates, and later removes, demo log inspection data for hosts. The caller runs
 * preGenerateHostData once to load the level-to-rank map and all rules into instance fields. It
 * then calls generateHostData for each host, and postGenerateHostData clears those fields. For
 * each host, the generator steps through the time window at random intervals and builds a JSON
 * event together with two counter rows that share its timestamp and IDs. Events are published and
 * counters are batch-inserted in groups of 50, with a final flush for any remainder. Deletion
 * cleans up events through the events component first, then removes both counter tables by host
 * ID.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.demo.DemoData;
import com.dranotix.manager.core.demo.RandomUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescription;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescriptionPeer;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.general.AgentCapability;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.demo.AbstractDemoDataProvider;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.EventsComponentFactory;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.publish.EventPublisherFactory;
import com.pelsavio.manager.core.events.publish.IJsonEventPublisher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionDemoDataProvider extends AbstractDemoDataProvider {

    private static final Log log = LogFactory.getLog(LogInspectionDemoDataProvider.class);

    /**
     * Pool of group names. Each event gets one or more of these names, joined by commas.
     */
    private static final String[] LI_GROUPS = new String[]{
        "connection_attempt", "web_scan", "recon",
        "authentication_success", "authentication_failed", "invalid_login", "login_denied",
        "authentication_failures", "adduser", "account_changed", "login_time", "login_day",
        "automatic_attack", "exploit_attempt", "invalid_access", "spam", "multiple_spam", "sql_injection", "attack",
        "rootcheck", "virus",
        "access_denied", "access_allowed", "unknown_resource", "firewall_drop", "multiple_drops", "client_misconfig",
        "client_error",
        "new_host", "ip_spoof",
        "service_start", "service_availability", "system_error", "system_shutdown", "logs_cleared", "invalid_request",
        "promisc",
        "policy_changed", "config_changed", "low_diskspace", "time_changed"
    };
    /**
     * The smallest and largest random step, in milliseconds, between candidate event times: 2
     * seconds and 10 minutes.
     */
    private static final long LOG_INSPECTION_EVENT_MIN_FORWARD = 2000;
    private static final long LOG_INSPECTION_EVENT_MAX_FORWARD = 600000;

    /**
     * Run-wide caches filled by preGenerateHostData and reset to null by postGenerateHostData.
     * They are shared by every generateHostData call in between.
     */
    private Map<Integer, Integer> levelToRankMap;
    private List<LogInspectionRule> logInspectionRules;

    @Override
    public AbstractDemoDataProvider getInstance() {
        // Each instance returned has its own cache fields, so separate runs do not share loaded
        // rules.
        return new LogInspectionDemoDataProvider();
    }

    public void setDataForNewHost(IHost host, boolean activated, boolean recommend) {
        // The LI capability value is added to the host's capability integer only when the module
        // is activated and the host is a Host.
        if (activated && host instanceof Host) {
            int c = AgentCapability.LI.getCapabilityValue();
            ((Host) host).setCapabilities(new Integer(((Host) host).getCapabilities().intValue() + c));
        }
    }

    public void deleteDataForHost(Integer hostID, TNSession connection) throws SQLException {
        // Events are cleaned up first, and any failure is rethrown as SQLException. That skips
        // both counter deletes, so counters are not removed for hosts whose events remain.
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.LOGINSPECTION, Arrays.asList(hostID), connection);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        CounterLogInspectionPeer.doDelete(new Where("HostID", hostID), connection);
        CounterLogInspectionDescriptionPeer.doDelete(new Where("HostID", hostID), connection);
    }

    public void deleteDataForHost(List<Integer> hostIDs, TNSession connection) throws SQLException {
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.LOGINSPECTION, hostIDs, connection);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        // The same IN filter over all given IDs is used for both tables. The list is converted to
        // an array of integers for the query.
        CounterLogInspectionPeer.doDelete(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()), connection);
        CounterLogInspectionDescriptionPeer.doDelete(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()), connection);
    }

    public void preGenerateHostData(TNSession connection) throws SQLException {
        // This must run before generateHostData. Without it the rules stay null and generation is
        // skipped.
        levelToRankMap = LogInspectionEventPeer.getLevelToRankMap(connection);
        logInspectionRules = LogInspectionRulePeer.doSelect(new Criteria(), connection);
    }

    public void generateHostData(Integer hostID, int hostAssetValue, String mac, String ip, Date from, Date to,
        TNSession connection, ICheckShutdown checkShutdown) throws SQLException {
        // Null (pre-step not run) and empty rules both produce no data for the host.
        if (logInspectionRules != null && logInspectionRules.size() > 0) {
            generateLogInspectionEventsAndCounters(hostID, hostAssetValue, from, to, logInspectionRules, levelToRankMap, connection, checkShutdown);
        }
    }

    public void postGenerateHostData() {
        levelToRankMap = null;
        logInspectionRules = null;
    }

    public String getProviderName() {
        return "Data Provider for Log Inspection Module";
    }

    private static void generateLogInspectionEventsAndCounters(Integer hostID, int hostAssetValue, Date fromTime, Date toTime,
        List<LogInspectionRule> logInspectionRules, Map<Integer, Integer> levelToRankMap,
        TNSession connection, ICheckShutdown checkShutdown) throws SQLException {
        if (logInspectionRules.isEmpty()) {
            return;
        }

        // current advances from fromTime in milliseconds. Only timestamps strictly before toTime
        // can get an event.
        long current = fromTime.getTime();
        long to = toTime.getTime();
        IJsonEventPublisher publisher;

        // If no publisher can be obtained, the method logs and returns before generating anything
        // for this host.
        try {
            publisher = EventPublisherFactory.getPublisherBySettings(connection);
        } catch (Exception e) {
            log.error("Failed to get the event's component publisher for log inspection demo events.");
            return;
        }
        int count = 0;

        ArrayList<JSONEvent> logInspectionEvents = new ArrayList<>();
        ArrayList<CounterLogInspection> logInspectionCounters = new ArrayList<>();
        ArrayList<CounterLogInspectionDescription> logInspectionCounterPrograms = new ArrayList<>();


        while (current < to) {
            // On shutdown the method returns at once. Events and counters buffered since the last
            // flush of 50 are neither published nor inserted.
            if (checkShutdown != null && !checkShutdown.canContinue()) {
                return;
            }

            // Each step moves current forward by a random amount between 2,000 and 600,000 ms. A
            // one-hour window (3,600,000 ms) therefore gives roughly a dozen candidate times on
            // average.
            current += RandomUtilities.randomInt((int) LOG_INSPECTION_EVENT_MIN_FORWARD, (int) LOG_INSPECTION_EVENT_MAX_FORWARD);
            // This check is repeated after stepping so that a step landing at or past toTime
            // produces no event.
            if (current < to) {
                JSONEvent l = null;
                // An event is built only when timeOfDayAdjustment accepts this timestamp. Other
                // steps just move time forward.
                if (DemoData.timeOfDayAdjustment(current)) {
                    l = randomLogInspectionEvent(current, hostID, hostAssetValue, logInspectionRules, levelToRankMap, connection);
                }
                if (l != null) {
                    logInspectionEvents.add(l);
                    count++;

                    //Counter
                    CounterLogInspection cl = new CounterLogInspection();
                    cl.setCountDate(new Date(current));
                    cl.setHostID(hostID);
                    // Both counter rows copy the rule ID, level and OSSEC rule ID from the event's
                    // properties, each with a value of 1. When the rule had no cached IDs,
                    // OSSEC_RuleID was never set on the event.
                    cl.setLogInspectionRuleID(l.getPropertyAsInteger("LogInspectionRuleID"));
                    cl.setOSSECLevel(l.getPropertyAsInteger("OSSEC_Level"));
                    cl.setOSSECRuleID(l.getPropertyAsInteger("OSSEC_RuleID"));
                    cl.setValue(1L);
                    logInspectionCounters.add(cl);

                    //Counter programs
                    CounterLogInspectionDescription clp = new CounterLogInspectionDescription();
                    clp.setCountDate(new Date(current));
                    clp.setHostID(hostID);
                    clp.setLogInspectionRuleID(l.getPropertyAsInteger("LogInspectionRuleID"));
                    clp.setOSSECLevel(l.getPropertyAsInteger("OSSEC_Level"));
                    clp.setOSSECDescription(l.getPropertyAsString("OSSEC_Description"));
                    clp.setOSSECRuleID(l.getPropertyAsInteger("OSSEC_RuleID"));
                    clp.setValue(1L);
                    logInspectionCounterPrograms.add(clp);
                }
            }

            // count changes only when an event is buffered, so this fires exactly when 50 events
            // are pending.
            if (count == 50) {
                try {
                    // Publishing comes before the counter inserts. If it fails, the method returns
                    // without inserting this batch's counters and without generating the rest of
                    // the window.
                    publisher.publishJsonLogs(logInspectionEvents, connection);
                } catch (Exception e) {
                    log.error("Failed to publish log inspection demo events.");
                    return;
                }
                //Insert into database
                CounterLogInspectionPeer.doBatchInsert(logInspectionCounters, connection);
                CounterLogInspectionDescriptionPeer.doBatchInsert(logInspectionCounterPrograms, connection);
                //Clear arraylists
                logInspectionEvents.clear();
                logInspectionCounters.clear();
                logInspectionCounterPrograms.clear();
                count = 0;
            }
        }

        // Flushes the final partial batch of fewer than 50 events, using the same
        // publish-then-insert order and the same early return when publishing fails.
        if (logInspectionEvents.size() > 0) {
            try {
                publisher.publishJsonLogs(logInspectionEvents, connection);
            } catch (Exception e) {
                log.error("Failed to publish log inspection demo events.");
                return;
            }
            //Insert into database
            CounterLogInspectionPeer.doBatchInsert(logInspectionCounters, connection);
            CounterLogInspectionDescriptionPeer.doBatchInsert(logInspectionCounterPrograms, connection);
        }
    }

    /**
     * Builds one event for the given time. It picks a rule at random and a random OSSEC level from
     * 0 to 15, draws a rule ID from the rule's comma-separated cache, and adds one or more random
     * groups. It looks up a description and computes a rank from the host asset value and the
     * level.
     */
    private static JSONEvent randomLogInspectionEvent(long time, Integer hostID, int hostAssetValue, List<LogInspectionRule> logInspectionRules,
        Map<Integer, Integer> levelToRankMap, ITenantInfoProvider contextOrSession) {
        JSONEvent l = new JSONEvent();
        l.setProperty("EventType", EventType.LOGINSPECTION.toString());
        l.setProperty("LogDate", new Date(time));
        l.setProperty("HostID", hostID);

        LogInspectionRule lir = logInspectionRules.get(RandomUtilities.randomInt(0, logInspectionRules.size() - 1));
        l.setProperty("LogInspectionRuleID", lir.getLogInspectionRuleID());

        // A negative asset value is replaced by 1, so a negative rank is never produced from it.
        if (hostAssetValue < 0) {
            hostAssetValue = 1;
        }

        // r holds the level here and is reused below as the index into the rule ID list.
        int r = RandomUtilities.randomInt(0, 15);
        l.setProperty("OSSEC_Level", new Integer(r));

        String ruleID = null;
        // An empty cache leaves ruleID null, which skips the XML lookup. A non-numeric entry makes
        // new Integer throw NumberFormatException, and nothing here catches it.
        if (lir.getRuleIDCache().length() > 0) {
            String[] ruleIDs = lir.getRuleIDCache().split(",");
            r = RandomUtilities.randomInt(0, ruleIDs.length - 1);
            ruleID = ruleIDs[r];
            l.setProperty("OSSEC_RuleID", new Integer(ruleID));
        }

        String groups = "";
        // The loop bound calls randomInt again on every pass, so it is redrawn each time rather
        // than fixed once.
        for (int i = 0; i < RandomUtilities.randomInt(1, 3); i++) {
            groups += LI_GROUPS[RandomUtilities.randomInt(0, LI_GROUPS.length - 1)] + ",";
        }
        // Drops the trailing comma, so "recon,spam," becomes "recon,spam".
        l.setProperty("OSSEC_Groups", groups.substring(0, groups.length() - 1));
        l.setProperty("OSSEC_ProgramName", RandomUtilities.randomProgramName());

        //Extract description from rule XML
        String ossecDescription = null;
        if (ruleID != null) {
            try {
                String ruleXml = lir.getRuleXML(contextOrSession);

                // With DOTALL the pattern must match the whole XML across lines. It finds a rule
                // element whose id equals the chosen ID and captures the first description after
                // it. For ID 5710 it captures the text of the first description element after
                // id="5710".
                Pattern pattern = Pattern.compile(".*<rule .*id=\"" + ruleID + "\".*?<description>(.*?)</description>.*", Pattern.DOTALL);
                Matcher m = pattern.matcher(ruleXml);
                if (m.matches()) {
                    ossecDescription = m.group(1);
                }
            } catch (Exception e) {}
        }

        // If there was no rule ID, no match, or any exception during the lookup (which is
        // swallowed), the rule's own description is used, cut to its first line.
        if (ossecDescription == null) {
            ossecDescription = lir.getDescription();

            //Keep only the first line of the rule description
            int lineEndPos = ossecDescription.indexOf('\n');
            if (lineEndPos >= 0) {
                ossecDescription = ossecDescription.substring(0, lineEndPos);
            }
        }
        l.setProperty("OSSEC_Description", ossecDescription.trim());

        // The asset value is stored as a short, while the rank below uses the full int.
        l.setProperty("HostAssetValue", Integer.valueOf(hostAssetValue).shortValue());
        // The rank is the asset value times the mapped rank for the level. An asset value of 5 and
        // a level mapped to 10 gives 50. The map needs an entry for every level 0–15, because the
        // looked-up Integer is unboxed.
        l.setProperty("Rank", hostAssetValue * levelToRankMap.get(l.getPropertyAsInteger("OSSEC_Level")));

        return l;
    }
}
