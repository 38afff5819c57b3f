/*
 * Generates random integrity-monitoring demo detections and matching counter rows for hosts, and
 * deletes them again. The caller is expected to run preGenerateHostData once to load the rules and
 * severity-to-rank map into fields, then generateHostData per host, which reads those fields, then
 * postGenerateHostData to clear them. Each host's time window is walked forward in random steps,
 * creating JSON events that are published in batches of 50; one CounterIntegrity and one
 * CounterIntegrityKey row are inserted per event, only after its batch publishes. The two
 * deleteDataForHost overloads remove the events first, then both counter tables.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.demo.DemoData;
import com.dranotix.manager.core.demo.RandomUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.db.CounterIntegrity;
import com.pelsavio.ds.integrity.db.CounterIntegrityKey;
import com.pelsavio.ds.integrity.db.CounterIntegrityKeyPeer;
import com.pelsavio.ds.integrity.db.CounterIntegrityPeer;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.general.AgentCapability;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.demo.AbstractDemoDataProvider;
import com.pelsavio.ds.platform.objects.hosts.IHost;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityDemoDataProvider extends AbstractDemoDataProvider {
    private static final Log log = LogFactory.getLog(IntegrityDemoDataProvider.class);

    /**
     * Bounds in milliseconds for the random gap between generated events, from 2 seconds to 10
     * minutes, since they are added to epoch-millisecond times.
     */
    private static final long INTEGRITY_EVENT_MIN_FORWARD = 2000L;
    private static final long INTEGRITY_EVENT_MAX_FORWARD = 600000L;
    /**
     * Keys used only when an event's Change is 4; each entry is written as "old -> new".
     */
    private static final String[] RENAMED_INTEGRITY_KEYS = { "C:\\Windows\\system32\\explorer.exe -> C:\\Windows\\system32\\explorer2.exe", "C:\\Windows\\system32\\atmfd.dll -> C:\\Windows\\system32\\atmfd2.dll", "C:\\Windows\\system32\\temp.dll -> C:\\Windows\\system32\\winipsec.dll" };
    /**
     * Keys used for every other Change value; the entry starting with HKEY makes the event a
     * RegistryKey instead of a File.
     */
    private static final String[] DEFAULT_INTEGRITY_KEYS = { "C:\\Windows\\system32\\explorer.exe", "C:\\Windows\\system32\\atmfd.dll", "C:\\Windows\\system32\\windowscodecs.dll", "C:\\Windows\\system32\\wininet.dll", "C:\\Windows\\system32\\winipsec.dll", "C:\\Windows\\system32\\wintrust.dll", "C:\\Windows\\system32\\netshell.dll", "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", "/etc/passwd" };

    /**
     * Filled by preGenerateHostData and nulled by postGenerateHostData, so it holds data only
     * during a generation run.
     */
    private Map<Integer, Integer> severityToRankMap;
    private List<IntegrityRule> integrityRules;

    @Override
    public AbstractDemoDataProvider getInstance() {
        // Returns a new provider, so the generation fields of this instance are not shared with
        // it.
        return new IntegrityDemoDataProvider();
    }

    @Override
    public void setDataForNewHost(IHost host, boolean activated, boolean recommend) {
        // Only activated hosts of the concrete Host type are changed; other hosts are left
        // untouched.
        if (activated && host instanceof Host) {
            // Both capability values are summed and added arithmetically to the host's existing
            // capability value.
            int c = AgentCapability.IM.getCapabilityValue() + AgentCapability.IM_RT.getCapabilityValue();
            ((Host) host).setCapabilities(((Host) host).getCapabilities() + c);
            // The cast assumes the extension registered under the integrity namespace is an
            // IntegrityHost.
            IntegrityHost integrityHost = (IntegrityHost) ((Host) host).getExtension(IntegrityPluginConstants.NAMESPACE);
            integrityHost.setBeganSupportingViewableBaseline(new Date());
        }
    }

    @Override
    public void deleteDataForHost(Integer hostID, TNSession connection) throws SQLException {
        // Events are cleaned up first; any failure is rethrown as SQLException, so the counter
        // rows below are then not deleted.
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.INTEGRITY, Arrays.asList(hostID), connection);
        }
        catch (Exception e) {
            throw new SQLException(e);
        }

        CounterIntegrityPeer.doDelete(new Where("HostID", hostID), connection);
        CounterIntegrityKeyPeer.doDelete(new Where("HostID", hostID), connection);
    }

    @SuppressWarnings("boxing")
    @Override
    public void deleteDataForHost(List<Integer> hostIDs, TNSession connection) throws SQLException {
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.INTEGRITY, hostIDs, connection);
        }
        catch (Exception e) {
            throw new SQLException(e);
        }
        // Both counter tables are cleared for all given hosts with a single IN condition each.
        CounterIntegrityPeer.doDelete(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()), connection);
        CounterIntegrityKeyPeer.doDelete(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()), connection);
    }

    @Override
    public void preGenerateHostData(TNSession connection) throws SQLException {
        // Loaded once before per-host generation so each host does not reload them.
        severityToRankMap = IntegrityEventPeer.getSeverityToRankMap(connection);
        integrityRules = IntegrityRulePeer.doSelect(new Criteria(), connection);
    }

    @Override
    public void generateHostData(Integer hostID, int hostAssetValue, String mac, String ip, Date from, Date to, TNSession connection, ICheckShutdown checkShutdown) throws SQLException {
        // Skips hosts when preGenerateHostData has not run, has been cleared, or found no rules.
        if (integrityRules != null && integrityRules.size() > 0) {
            generateIntegrityEventsAndCounters(hostID, hostAssetValue, from, to, integrityRules, severityToRankMap, connection, checkShutdown);
        }
    }

    @Override
    public void postGenerateHostData() {
        severityToRankMap = null;
        integrityRules = null;
    }

    /**
     * Generate and store new Integrity Monitoring detections and corresponding counters.
     */
    private static void generateIntegrityEventsAndCounters(Integer hostID, int hostAssetValue, Date fromTime, Date toTime, List<IntegrityRule> integrityRules, Map<Integer, Integer> severityToRankMap, TNSession connection, ICheckShutdown checkShutdown) throws SQLException {
        // With no rules there is nothing to attach events to, so nothing is published or stored.
        if (integrityRules.isEmpty()) {
            return;
        }
        long current = fromTime.getTime();
        long to = toTime.getTime();

        // If no publisher can be obtained, this host gets no events or counters; the failure is
        // only logged.
        IJsonEventPublisher publisher = null;
        try {
            publisher = EventPublisherFactory.getPublisherBySettings(connection);
        }
        catch (Exception e) {
            log.error("Failed to get the event's component publisher for " + "log inspection demo events.");
            return;
        }

        // count tracks events in the current unpublished batch; the three lists grow in step, one
        // entry each per event.
        int count = 0;
        ArrayList<JSONEvent> integrityEvents = new ArrayList<JSONEvent>();
        ArrayList<CounterIntegrity> integrityCounters = new ArrayList<CounterIntegrity>();
        ArrayList<CounterIntegrityKey> integrityCounterKeys = new ArrayList<CounterIntegrityKey>();

        while (current < to) {
            // Stopping here discards any buffered events and counters not yet flushed.
            if (checkShutdown != null && !checkShutdown.canContinue()) {
                return;
            }

            // Example: starting at 10:00:00.000 with a random step of 300000, the next candidate
            // time is 10:05:00.000.
            current += (long) RandomUtilities.randomInt((int) INTEGRITY_EVENT_MIN_FORWARD, (int) INTEGRITY_EVENT_MAX_FORWARD);
            // A step that lands at or past the window end creates nothing and ends the loop.
            if (current < to) {
                JSONEvent i = null;
                // When timeOfDayAdjustment rejects the time, no event is made but time has still
                // advanced.
                if (DemoData.timeOfDayAdjustment(current)) {
                    // attach event to selected integrity rule
                    i = randomIntegrityEvent(current, hostID, hostAssetValue, integrityRules, severityToRankMap);
                }
                if (i != null) {
                    integrityEvents.add(i);
                    count++;

                    // create a counter for the event
                    CounterIntegrity ci = new CounterIntegrity();
                    // The counter date equals the event's LogDate, so counters line up with their
                    // events.
                    ci.setCountDate(new Date(current));
                    ci.setHostID(hostID);
                    // Counter fields are read back from the event's properties so both records
                    // agree on rule, status and severity.
                    ci.setIntegrityRuleID(i.getPropertyAsInteger("IntegrityRuleID"));
                    ci.setStatus(i.getPropertyAsInteger("Status"));
                    ci.setSeverity(i.getPropertyAsInteger("Severity"));
                    // Each counter row counts exactly one event.
                    ci.setValue(1l);
                    integrityCounters.add(ci);

                    CounterIntegrityKey cik = new CounterIntegrityKey();
                    cik.setCountDate(new Date(current));
                    cik.setHostID(hostID);
                    cik.setChange(i.getPropertyAsInteger("Change"));
                    cik.setIntegrityRuleID(i.getPropertyAsInteger("IntegrityRuleID"));
                    // Keyy carries the same key string that was stored under Key.
                    cik.setKey(i.getPropertyAsString("Keyy"));
                    cik.setSeverity(i.getPropertyAsInteger("Severity"));
                    cik.setStatus(i.getPropertyAsInteger("Status"));
                    cik.setType(i.getPropertyAsString("Type"));
                    cik.setValue(1l);
                    integrityCounterKeys.add(cik);
                }
            }
            // Every 50 events the batch is published, then the counters inserted; a publish
            // failure returns before inserting, so stored counters correspond only to published
            // events.
            if (count == 50) {
                try {
                    publisher.publishJsonLogs(integrityEvents, connection);
                }
                catch (Exception e) {
                    log.error("Failed to publish integrity monitoring demo events.");
                    return;
                }
                CounterIntegrityPeer.doBatchInsert(integrityCounters, connection);
                CounterIntegrityKeyPeer.doBatchInsert(integrityCounterKeys, connection);
                // Buffers are emptied after the inserts so the next batch starts fresh.
                integrityEvents.clear();
                integrityCounters.clear();
                integrityCounterKeys.clear();
                count = 0;
            }
        }
        // Flushes the final batch of fewer than 50 events left when the window ends.
        if (integrityEvents.size() > 0) {
            try {
                publisher.publishJsonLogs(integrityEvents, connection);
            }
            catch (Exception e) {
                log.error("Failed to publish integrity monitoring demo events.");
                return;
            }
            CounterIntegrityPeer.doBatchInsert(integrityCounters, connection);
            CounterIntegrityKeyPeer.doBatchInsert(integrityCounterKeys, connection);
        }
    }

    /**
     * Creates an Integrity Monitoring detection.
     */
    private static JSONEvent randomIntegrityEvent(long time, Integer hostID, int hostAssetValue, List<IntegrityRule> integrityRules, Map<Integer, Integer> severityToRankMap) {
        JSONEvent i = new JSONEvent();
        i.setProperty("EventType", EventType.INTEGRITY.toString());
        i.setProperty("LogDate", new Date(time));
        // Status is 0 only when r is 1 and -1 for every other value.
        int r = RandomUtilities.randomInt(1, 10);
        if (r == 1) {
            i.setProperty("Status", 0);
        }
        else {
            i.setProperty("Status", -1);
        }
        i.setProperty("HostID", hostID);
        // r of 1, 2 and 3 map to Change 1, 3 and 4; any other value gives Change 2.
        r = RandomUtilities.randomInt(1, 6);
        if (r == 1) {
            i.setProperty("Change", 1);
        }
        else if (r == 2) {
            i.setProperty("Change", 3);
        }
        else if (r == 3) {
            i.setProperty("Change", 4);
        }
        else {
            i.setProperty("Change", 2);
        }
        // Change 4 draws from the renamed keys, all other changes from the default keys.
        if (i.getPropertyAsInteger("Change").intValue() == 4) {
            String key = RENAMED_INTEGRITY_KEYS[RandomUtilities.randomInt(0, RENAMED_INTEGRITY_KEYS.length - 1)];
            i.setProperty("Key", key);
            i.setProperty("Keyy", key);
        }
        else {
            String key = DEFAULT_INTEGRITY_KEYS[RandomUtilities.randomInt(0, DEFAULT_INTEGRITY_KEYS.length - 1)];
            i.setProperty("Key", key);
            i.setProperty("Keyy", key);
        }
        // Defaults to File; only a key starting with HKEY switches both fields to RegistryKey, so
        // the Tcpip Parameters entry becomes RegistryKey while /etc/passwd stays File.
        i.setProperty("EntityType", "File");
        i.setProperty("Type", "File");
        if (i.getPropertyAsString("Keyy").startsWith("HKEY")) {
            i.setProperty("EntityType", "RegistryKey");
            i.setProperty("Type", "RegistryKey");
        }
        // The same random user name is stored under both User and Uzer.
        String userName = RandomUtilities.randomUsername();
        i.setProperty("User", userName);
        i.setProperty("Uzer", userName);
        // A rule is picked at random; its ID and severity go on the event, and that severity
        // drives the rank below.
        IntegrityRule ir = integrityRules.get(RandomUtilities.randomInt(0, integrityRules.size() - 1));
        i.setProperty("IntegrityRuleID", ir.getPropertyAsInteger("IntegrityRuleID"));
        i.setProperty("Severity", ir.getSeverity());

        // Negative asset values are raised to 1; zero is kept and gives a rank of 0.
        if (hostAssetValue < 0) {
            hostAssetValue = 1;
        }
        i.setProperty("HostAssetValue", (short) hostAssetValue);
        // Rank is the asset value times the mapped rank, for example 3 times 25 gives 75; a
        // severity missing from the map makes get return null and unboxing throws
        // NullPointerException.
        i.setProperty("Rank", hostAssetValue * severityToRankMap.get(i.getPropertyAsInteger("Severity")));
        return i;
    }

    @Override
    public String getProviderName() {
        // Name shown for this provider.
        return "Data Provider for Integrity Monitoring Module";
    }

}
