/*
 * Generates demo data for the network module: for each host it builds random packet-log and
 * payload-log events, publishes them in batches of 50 through the event publisher, and saves
 * summed counter rows keyed by type, filter, source IP and destination port. The per-run cache
 * must be loaded by preGenerateHostData before generateHostData is called per host, and
 * postGenerateHostData clears it afterwards. Without that cache, generateHostData skips both log
 * kinds. Each log generator walks forward from the start of the range in random time steps and
 * sums counts in maps during the walk; it writes those sums only after all logs are published.
 * Unless a hidden setting disables it, a host may also get one random reconnaissance system event,
 * and separate helpers adjust capabilities on new hosts and remove counters and demo events for
 * deleted hosts.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.demo.DemoData;
import com.dranotix.manager.core.demo.RandomUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.Counter3;
import com.pelsavio.ds.network.db.Counter3IP;
import com.pelsavio.ds.network.db.Counter3IPPeer;
import com.pelsavio.ds.network.db.Counter3Peer;
import com.pelsavio.ds.network.db.Counter3Port;
import com.pelsavio.ds.network.db.Counter3PortPeer;
import com.pelsavio.ds.network.db.NetworkActiveHostError;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.general.AgentCapability;
import com.pelsavio.ds.network.db.settings.NetworkSettingHidden;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.demo.AbstractDemoDataProvider;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances hold per-run cache fields, so getInstance returns a new object instead of sharing this
 * one.
 */
public class NetworkDemoDataProvider extends AbstractDemoDataProvider {

    private static final Log log = LogFactory.getLog(NetworkDemoDataProvider.class);

    /**
     * Choices for the Flags property of TCP and UDP logs; indexes are drawn from 0 to length-1, so
     * the empty string is a possible flag value.
     */
    private static final String[] FLAGS = {"", "ACK", "ACK FIN", "ACK PSH", "ACK PSH FIN"};
    /**
     * Bounds in milliseconds for each step of the packet-log walk; a 10-minute window gives
     * roughly 5 to 600 candidate timestamps.
     */
    private static final long PACKET_LOG_MIN_FORWARD = 1000; // 1 second
    private static final long PACKET_LOG_MAX_FORWARD = 120000; // 2 minutes
    /**
     * Wider step bounds than for packet logs, so payload logs come out sparser: a 10-minute window
     * gives roughly 1 to 300 candidates.
     */
    private static final long PAYLOAD_LOG_MIN_FORWARD = 2000; // 2 seconds
    private static final long PAYLOAD_LOG_MAX_FORWARD = 600000; // 10 minutes

    /**
     * Per-run cache that preGenerateHostData fills and postGenerateHostData clears. It maps a
     * FilterAction value to a rank multiplier and is also read with a null key for logs that have
     * no packet filter.
     */
    private Map<Integer, Integer> actionToRankMap;
    /**
     * Maps a payload filter's severity to its rank multiplier; part of the same per-run cache.
     */
    private Map<Integer, Integer> severityToRankMap;
    /**
     * Packet filters whose FilterAction is 2 or 0; it is null outside a pre/post pair, which makes
     * generateHostData skip packet logs.
     */
    private List<PacketFilter> packetFilters;
    /**
     * Payload filters whose Type is not 5; payload logs are generated only when this list is
     * non-null and non-empty.
     */
    private List<PayloadFilter2> payloadFilters;

    public NetworkDemoDataProvider() {
    }

    /**
     * Each caller gets a fresh provider with its own cache fields.
     */
    @Override
    public AbstractDemoDataProvider getInstance() {
        return new NetworkDemoDataProvider();
    }

    /**
     * Acts only for an activated Host. It adds the DPI and FW capability values to the host's
     * capability number and sets the vulnerability shield state of its network extension to 0. The
     * recommend flag is not read.
     */
    public void setDataForNewHost(IHost host, boolean activated, boolean recommend) {
        if (activated && host instanceof Host) {
            // The sum is added with plain arithmetic to the host's current capability integer.
            int c = AgentCapability.DPI.getCapabilityValue() + AgentCapability.FW.getCapabilityValue();
            ((Host) host).setCapabilities(new Integer(((Host) host).getCapabilities().intValue() + c));
            // The extension stored under the network namespace is cast to NetworkHost, so any
            // other type raises ClassCastException.
            NetworkHost networkHost = (NetworkHost) ((Host) host).getExtension(NetworkPluginConstants.NAMESPACE);
            networkHost.setVulnerabilityShieldState(0);
        }
    }

    /**
     * Removes what this provider generates for one host, all on the caller's connection: first its
     * Counter3, Counter3IP and Counter3Port rows, then its demo PACKETLOG and PAYLOADLOG events.
     */
    public void deleteDataForHost(Integer hostID, TNSession connection) throws SQLException {
        Counter3Peer.doDelete(new Where("HostID", hostID), connection);
        Counter3IPPeer.doDelete(new Where("HostID", hostID), connection);
        Counter3PortPeer.doDelete(new Where("HostID", hostID), connection);
        // Failures from the events component are rethrown as SQLException, so callers handle a
        // single exception type. A failure in the packet-log cleanup stops the method before the
        // payload-log cleanup runs.
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.PACKETLOG, Arrays.asList(hostID), connection);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.PAYLOADLOG, Arrays.asList(hostID), connection);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Batch form of the single-host delete: the same three counter tables are cleared with an IN
     * clause over hostIDs, then both event types are cleaned for the whole list.
     */
    public void deleteDataForHost(List<Integer> hostIDs, TNSession connection) throws SQLException {
        Counter3Peer.doDelete(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()), connection);
        Counter3IPPeer.doDelete(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()), connection);
        Counter3PortPeer.doDelete(new Where("HostID", Where.IN, Types.INTEGER, hostIDs.toArray()), connection);
        // Same wrapping as the single-host version: the payload cleanup runs only if the packet
        // cleanup succeeded.
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.PACKETLOG, hostIDs, connection);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        try {
            EventsComponentFactory.getDemoMode().cleanUpEventsForHosts(EventType.PAYLOADLOG, hostIDs, connection);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Selects ConnectionType rows whose TBUID equals appTypeTBUID and returns the first row's ID
     * as a string, or null when none match; with several matches, only the first in returned order
     * is used.
     */
    public String suggestionDetectionRuleDescription(String appTypeTBUID, TNSession connection) throws SQLException {
        List<ConnectionType> connTypes = ConnectionTypePeer.doSelect(new Criteria(new Where("TBUID", appTypeTBUID)),
                connection);
        if (connTypes.isEmpty()) {
            return null;
        } else {
            return connTypes.get(0).getConnectionTypeID().toString();
        }
    }

    /**
     * Loads the cache that generateHostData reads: both rank maps, the packet filters with
     * FilterAction 2 or 0, and the payload filters whose Type is not 5. If this step is skipped,
     * packet and payload logs are silently not generated.
     */
    public void preGenerateHostData(TNSession connection) throws SQLException {
        actionToRankMap = PacketFilterPeer.getActionToRankMap(connection);
        severityToRankMap = PayloadFilter2Peer.getSeverityToRankMap(connection);
        // Only these two FilterAction values are kept; randomPacketLog turns 2 into Action 1 and
        // any other kept value (here 0) into Action 6.
        packetFilters = PacketFilterPeer.doSelect(new Criteria().where(new Where("FilterAction",
                Integer.valueOf(2)), Where.OR, new Where("FilterAction", Integer.valueOf(0))), connection);
        payloadFilters = PayloadFilter2Peer.doSelect(new Criteria().where("Type", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(5)), connection);

    }

    /**
     * Generates one host's data for the range from to to: first packet logs and counters, then
     * payload logs and counters, then possibly a reconnaissance event. The steps are separate
     * calls, so a failed publish in the packet step ends only that step; the payload step and the
     * traffic analysis still run.
     */
    public void generateHostData(
            Integer hostID,
            int hostAssetValue,
            String mac,
            String ip,
            Date from,
            Date to,
            TNSession connection,
            ICheckShutdown checkShutdown) throws SQLException {
        // A null list means the cache was not loaded. An empty list is accepted because
        // randomPacketLog then never picks a filter.
        if (packetFilters != null) {
            generatePacketLogsAndCounters(hostID, hostAssetValue, mac, ip, from, to, packetFilters, actionToRankMap, connection, checkShutdown);
        }
        // The payload step needs at least one filter, because randomPayloadLog always picks one.
        if (payloadFilters != null && payloadFilters.size() > 0) {
            generatePayloadLogsAndCounters(hostID, hostAssetValue, mac, ip, from, to, payloadFilters, severityToRankMap, connection, checkShutdown);
        }

        // Reconnaissance events are generated unless the hidden disableReconnaissanceDemoData
        // setting is true.
        if (! Settings.loadTNSystemSettingFromT0AsBoolean(NetworkSettingHidden.disableReconnaissanceDemoData)) {
            generateTrafficAnalysis(hostID, connection, checkShutdown);
        }
    }

    /**
     * Drops the cache so filter lists are not held between runs; after this, generateHostData
     * produces no packet or payload logs until preGenerateHostData runs again.
     */
    public void postGenerateHostData() {
        actionToRankMap = null;
        severityToRankMap = null;
        packetFilters = null;
        payloadFilters = null;
    }

    /**
     * Walks from fromTime to toTime in random steps, builds one packet log per accepted timestamp
     * and publishes the logs in batches of 50. It also sums RepeatCount per static type, packet
     * filter, source IP and destination port, with each kind split into prevent and detect maps.
     * The sums are saved as counter rows dated toTime only after every log is published. A
     * shutdown request or a publisher failure returns before any counter row is written.
     */
    private static void generatePacketLogsAndCounters(
            Integer hostID,
            int hostAssetValue,
            String interfaceMAC,
            String interfaceIP,
            Date fromTime,
            Date toTime,
            List<PacketFilter> packetFilters,
            Map<Integer, Integer> actionToRankMap,
            TNSession connection,
            ICheckShutdown checkShutdown) throws SQLException {
        long current = fromTime.getTime();
        long to = toTime.getTime();

        // Counter3
        Map<Integer, Integer> counterStaticsPrevent = new HashMap<Integer, Integer>();
        Map<Integer, Integer> counterStaticsDetect = new HashMap<Integer, Integer>();
        // Seeds a zero for every type from 100 to 155 so the later get never returns null; besides
        // Type 1, randomPacketLog only assigns 100–103, 106, 119, 121 and 123, all inside this
        // range.
        for (int i = 100; i <= 155; i++) {
            counterStaticsPrevent.put(Integer.valueOf(i), Integer.valueOf(0));
            counterStaticsDetect.put(Integer.valueOf(i), Integer.valueOf(0));
        }
        Map<Integer, Integer> counterPacketFiltersPrevent = new HashMap<Integer, Integer>();
        Map<Integer, Integer> counterPacketFiltersDetect = new HashMap<Integer, Integer>();
        // Seeds a zero for every cached filter ID, because each Type 1 log carries one of these
        // IDs and its sum is read before it is incremented.
        for (PacketFilter pf : packetFilters) {
            counterPacketFiltersPrevent.put(pf.getPacketFilterID(), Integer.valueOf(0));
            counterPacketFiltersDetect.put(pf.getPacketFilterID(), Integer.valueOf(0));
        }

        // Counter3IP
        Map<String, Integer> counterSourceIPsPrevent = new HashMap<String, Integer>();
        Map<String, Integer> counterSourceIPsDetect = new HashMap<String, Integer>();

        // Counter3Port
        Map<Integer, Integer> counterDestinationPortsPrevent = new HashMap<Integer, Integer>();
        Map<Integer, Integer> counterDestinationPortsDetect = new HashMap<Integer, Integer>();

        // The publisher is chosen from settings on this connection; if none can be obtained,
        // nothing is generated and no counters are saved.
        IJsonEventPublisher publisher = null;
        try {
            publisher = EventPublisherFactory.getPublisherBySettings(connection);
        } catch (Exception e) {
            log.error("Failed to get the event's component publisher for packet log demo events.", e);
            return;
        }

        // first, we want to find some random packet logs
        int count = 0;
        ArrayList<JSONEvent> packetLogs = new ArrayList<JSONEvent>();
        // Each pass moves current forward before using it, so fromTime itself is never a log time,
        // and the inner check drops the step that passes toTime.
        while (current < to) {
            // A shutdown exits at once: batches already published stay, while the unpublished
            // batch and all sums are discarded.
            if (checkShutdown != null && !checkShutdown.canContinue()) {
                return;
            }
            current += RandomUtilities.randomInt((int) PACKET_LOG_MIN_FORWARD, (int) PACKET_LOG_MAX_FORWARD);
            if (current < to) {
                JSONEvent p = null;

                // A timestamp rejected by DemoData.timeOfDayAdjustment produces no log for that
                // step.
                if (DemoData.timeOfDayAdjustment(current)) {
                    p = randomPacketLog(current, hostID, hostAssetValue, interfaceMAC, interfaceIP, packetFilters, actionToRankMap);
                }

                if (p != null) {
                    packetLogs.add(p);
                    count++;

                    // Counter3
                    Map<Integer, Integer> counterPacketFilters;
                    Map<Integer, Integer> counterStatics;
                    // Counter3IP
                    Map<String, Integer> counterSourceIPs;
                    // Counter3Port
                    Map<Integer, Integer> counterDestinationPorts;

                    // Only an Action of exactly 1 goes to the prevent maps. A log whose 0x80 bit
                    // is set (1 | 0x80 = 129) and any Action 6 log are summed as detect.
                    if (p.getPropertyAsInteger("Action") == Integer.valueOf(1)) {
                        counterPacketFilters = counterPacketFiltersPrevent;
                        counterStatics = counterStaticsPrevent;
                        counterSourceIPs = counterSourceIPsPrevent;
                        counterDestinationPorts = counterDestinationPortsPrevent;
                    } else {
                        counterPacketFilters = counterPacketFiltersDetect;
                        counterStatics = counterStaticsDetect;
                        counterSourceIPs = counterSourceIPsDetect;
                        counterDestinationPorts = counterDestinationPortsDetect;
                    }

                    // Type 1 logs come from a packet filter and are summed per filter ID; every
                    // other type is summed per static type. Sums grow by RepeatCount, so a log
                    // with RepeatCount 3 adds 3, not 1.
                    if (p.getPropertyAsInteger("Type") == Integer.valueOf(1)) {
                        counterPacketFilters.put(p.getPropertyAsInteger("PacketFilterID"), counterPacketFilters
                                .get(p.getPropertyAsInteger("PacketFilterID"))
                                + p.getPropertyAsInteger("RepeatCount"));
                    } else {
                        counterStatics.put(p.getPropertyAsInteger("Type"), counterStatics.get(p
                                .getPropertyAsInteger("Type"))
                                + p.getPropertyAsInteger("RepeatCount"));
                    }

                    // Source IPs are not seeded in advance, so the first time one appears it gets
                    // 0 before RepeatCount is added.
                    Integer countIP = counterSourceIPs.get(p.getPropertyAsString("SourceIP"));
                    if (countIP == null) {
                        counterSourceIPs.put(p.getPropertyAsString("SourceIP"), 0);
                    }
                    counterSourceIPs.put(p.getPropertyAsString("SourceIP"), counterSourceIPs.get(p
                            .getPropertyAsString("SourceIP"))
                            + p.getPropertyAsInteger("RepeatCount"));

                    // Logs that are not TCP or UDP keep the DestinationPort of 0 set in
                    // randomPacketLog, so they create a key 0 here that the save loop later skips.
                    Integer counterPort = counterDestinationPorts.get(p.getPropertyAsInteger("DestinationPort"));
                    if (counterPort == null) {
                        counterDestinationPorts.put(p.getPropertyAsInteger("DestinationPort"), 0);
                    }
                    counterDestinationPorts.put(p.getPropertyAsInteger("DestinationPort"), counterDestinationPorts.get(p
                            .getPropertyAsInteger("DestinationPort"))
                            + p.getPropertyAsInteger("RepeatCount"));
                }
            }
            // count is reset together with the batch, so a publish happens every 50 logs. A
            // failure returns without saving counters, although earlier batches have already been
            // published.
            if (count == 50) {
                try {
                    publisher.publishJsonLogs(packetLogs, connection);
                } catch (Exception e) {
                    log.error("Failed to publish packet log demo events.", e);
                    return;
                }
                packetLogs.clear();
                count = 0;
            }
        }
        // Publishes the last partial batch; for example, 137 logs go out as 50, 50 and then 37
        // here.
        if (packetLogs.size() > 0) {
            try {
                publisher.publishJsonLogs(packetLogs, connection);
            } catch (Exception e) {
                log.error("Failed to publish packet log demo events.", e);
                return;
            }
        }

        // Counter3
        for (Integer type : counterStaticsPrevent.keySet()) {
            // Saves one Counter3 row per static type whose sum is non-zero, with Action 1 for
            // prevent sums and 6 for detect sums, each dated toTime.
            if (counterStaticsPrevent.get(type) > 0) {
                Counter3 counter3 = new Counter3();
                counter3.setType(type);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterStaticsPrevent.get(type).longValue());
                counter3.setAction(1);
                counter3.save(connection);
            }
        }
        for (Integer type : counterStaticsDetect.keySet()) {
            if (counterStaticsDetect.get(type) > 0) {
                Counter3 counter3 = new Counter3();
                counter3.setType(type);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterStaticsDetect.get(type).longValue());
                counter3.setAction(6);
                counter3.save(connection);
            }
        }
        // Filter sums are saved as Type 1 rows carrying the PacketFilterID, with the same Action 1
        // and 6 split.
        for (Integer packetFilterID : counterPacketFiltersPrevent.keySet()) {
            if (counterPacketFiltersPrevent.get(packetFilterID) > 0) {
                Counter3 counter3 = new Counter3();
                counter3.setPacketFilterID(packetFilterID);
                counter3.setType(1);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterPacketFiltersPrevent.get(packetFilterID).longValue());
                counter3.setAction(1);
                counter3.save(connection);
            }
        }
        for (Integer packetFilterID : counterPacketFiltersDetect.keySet()) {
            if (counterPacketFiltersDetect.get(packetFilterID) > 0) {
                Counter3 counter3 = new Counter3();
                counter3.setPacketFilterID(packetFilterID);
                counter3.setType(1);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterPacketFiltersDetect.get(packetFilterID).longValue());
                counter3.setAction(6);
                counter3.save(connection);
            }
        }

        // Counter3IP
        for (String sourceIP : counterSourceIPsPrevent.keySet()) {
            // Source IP rows use Type 21 and skip null or empty keys. These loops need no zero
            // check, because RepeatCount is always at least 1 and so every stored sum is at least
            // 1.
            if (sourceIP != null && sourceIP.length() > 0) {
                Counter3IP counter3 = new Counter3IP();
                counter3.setType(21);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterSourceIPsPrevent.get(sourceIP).longValue());
                counter3.setIP(sourceIP);
                counter3.setAction(1);
                counter3.save(connection);
            }
        }
        for (String sourceIP : counterSourceIPsDetect.keySet()) {
            if (sourceIP != null && sourceIP.length() > 0) {
                Counter3IP counter3 = new Counter3IP();
                counter3.setType(21);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterSourceIPsDetect.get(sourceIP).longValue());
                counter3.setIP(sourceIP);
                counter3.setAction(6);
                counter3.save(connection);
            }
        }

        // Counter3Port
        for (Integer destinationPort : counterDestinationPortsPrevent.keySet()) {
            // Port rows use Type 31 and skip null or non-positive ports, which drops the default 0
            // of logs that are not TCP or UDP.
            if (destinationPort != null && (destinationPort.intValue() > 0)) {
                Counter3Port counter3 = new Counter3Port();
                counter3.setType(31);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterDestinationPortsPrevent.get(destinationPort).longValue());
                counter3.setPort(destinationPort);
                counter3.setAction(1);
                counter3.save(connection);
            }
        }
        for (Integer destinationPort : counterDestinationPortsDetect.keySet()) {
            if (destinationPort != null && (destinationPort.intValue() > 0)) {
                Counter3Port counter3 = new Counter3Port();
                counter3.setType(31);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterDestinationPortsDetect.get(destinationPort).longValue());
                counter3.setPort(destinationPort);
                counter3.setAction(6);
                counter3.save(connection);
            }
        }
    }

    /**
     * Uses the same walk, batching and publishing as the packet-log generator, but with longer
     * steps, payload logs, and sums only per payload filter and per source IP. An empty filter
     * list returns before a publisher is fetched.
     */
    private static void generatePayloadLogsAndCounters(
            Integer hostID,
            int hostAssetValue,
            String interfaceMAC,
            String interfaceIP,
            Date fromTime,
            Date toTime,
            List<PayloadFilter2> payloadFilters,
            Map<Integer, Integer> severityToRankMap,
            TNSession connection,
            ICheckShutdown checkShutdown) throws SQLException {
        // randomPayloadLog indexes into this list, so it must not be empty.
        if (payloadFilters.isEmpty()) {
            return;
        }

        long current = fromTime.getTime();
        long to = toTime.getTime();

        // Counter3
        Map<Integer, Integer> counterPayloadFiltersDetects = new HashMap<Integer, Integer>();
        Map<Integer, Integer> counterPayloadFiltersPrevents = new HashMap<Integer, Integer>();
        // Seeds a zero for every payload filter ID; each log's PayloadFilterID is taken from this
        // same list, so the later get never returns null.
        for (PayloadFilter2 pf : payloadFilters) {
            counterPayloadFiltersDetects.put(pf.getPayloadFilter2ID(), Integer.valueOf(0));
            counterPayloadFiltersPrevents.put(pf.getPayloadFilter2ID(), Integer.valueOf(0));
        }

        // Counter3IP
        Map<String, Integer> counterSourceIPsPrevent = new HashMap<String, Integer>();
        Map<String, Integer> counterSourceIPsDetect = new HashMap<String, Integer>();

        IJsonEventPublisher publisher = null;
        try {
            publisher = EventPublisherFactory.getPublisherBySettings(connection);
        } catch (Exception e) {
            log.error("Failed to get the event's component publisher for payload log demo events.", e);
            return;
        }

        // first, we want to find some random payload logs
        int count = 0;
        ArrayList<JSONEvent> payloadLogs = new ArrayList<JSONEvent>();
        while (current < to) {
            if (checkShutdown != null && !checkShutdown.canContinue()) {
                return;
            }
            current += RandomUtilities.randomInt((int) PAYLOAD_LOG_MIN_FORWARD, (int) PAYLOAD_LOG_MAX_FORWARD);
            if (current < to) {
                JSONEvent p = null;

                if (DemoData.timeOfDayAdjustment(current)) {
                    p = randomPayloadLog(current, hostID, hostAssetValue, interfaceMAC, interfaceIP, payloadFilters, severityToRankMap);
                }

                if (p != null) {
                    payloadLogs.add(p);
                    count++;
                    // Prevent means an Action below 128 other than 6. For example, 4 counts as
                    // prevent, while 4 | 0x80 = 132 and 6 both count as detect.
                    if (p.getPropertyAsInteger("Action") < 128 && (p.getPropertyAsInteger("Action") != 6)) {
                        counterPayloadFiltersPrevents.put(p.getPropertyAsInteger("PayloadFilterID"), counterPayloadFiltersPrevents
                                .get(p.getPropertyAsInteger("PayloadFilterID"))
                                + p.getPropertyAsInteger("RepeatCount"));

                        // Same seed-then-add pattern as in the packet walk.
                        Integer countIP = counterSourceIPsPrevent.get(p.getPropertyAsString("SourceIP"));
                        if (countIP == null) {
                            counterSourceIPsPrevent.put(p.getPropertyAsString("SourceIP"), 0);
                        }
                        counterSourceIPsPrevent.put(p.getPropertyAsString("SourceIP"), counterSourceIPsPrevent.get(p
                                .getPropertyAsString("SourceIP"))
                                + p.getPropertyAsInteger("RepeatCount"));
                    } else {
                        counterPayloadFiltersDetects.put(p.getPropertyAsInteger("PayloadFilterID"), counterPayloadFiltersDetects
                                .get(p.getPropertyAsInteger("PayloadFilterID"))
                                + p.getPropertyAsInteger("RepeatCount"));

                        Integer countIP = counterSourceIPsDetect.get(p.getPropertyAsString("SourceIP"));
                        if (countIP == null) {
                            counterSourceIPsDetect.put(p.getPropertyAsString("SourceIP"), 0);
                        }
                        counterSourceIPsDetect.put(p.getPropertyAsString("SourceIP"), counterSourceIPsDetect.get(p
                                .getPropertyAsString("SourceIP"))
                                + p.getPropertyAsInteger("RepeatCount"));
                    }
                }
            }
            // Batches of 50, as for packet logs; a failed publish returns before any counter row
            // is saved.
            if (count == 50) {
                try {
                    publisher.publishJsonLogs(payloadLogs, connection);
                } catch (Exception e) {
                    log.error("Failed to publish payload log demo events.", e);
                    return;
                }
                payloadLogs.clear();
                count = 0;
            }
        }
        if (payloadLogs.size() > 0) {
            try {
                publisher.publishJsonLogs(payloadLogs, connection);
            } catch (Exception e) {
                log.error("Failed to publish payload log demo events.", e);
                return;
            }
        }
        // Counter3
        for (Integer payloadFilter2ID : counterPayloadFiltersPrevents.keySet()) {
            // Filter sums become Type 2 Counter3 rows carrying the PayloadFilter2ID, with Action 1
            // for prevent and 6 for detect, dated toTime.
            if (counterPayloadFiltersPrevents.get(payloadFilter2ID) > 0) {
                Counter3 counter3 = new Counter3();
                counter3.setPayloadFilter2ID(payloadFilter2ID);
                counter3.setType(2);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterPayloadFiltersPrevents.get(payloadFilter2ID).longValue());
                counter3.setAction(1);
                counter3.save(connection);
            }
        }
        for (Integer payloadFilter2ID : counterPayloadFiltersDetects.keySet()) {
            if (counterPayloadFiltersDetects.get(payloadFilter2ID) > 0) {
                Counter3 counter3 = new Counter3();
                counter3.setPayloadFilter2ID(payloadFilter2ID);
                counter3.setType(2);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterPayloadFiltersDetects.get(payloadFilter2ID).longValue());
                counter3.setAction(6);
                counter3.save(connection);
            }
        }

        // Counter3IP
        for (String sourceIP : counterSourceIPsPrevent.keySet()) {
            // Source IP rows use Type 22 here, compared with 21 for packet logs, so the two kinds
            // stay apart in Counter3IP.
            if (sourceIP != null && sourceIP.length() > 0) {
                Counter3IP counter3 = new Counter3IP();
                counter3.setType(22);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterSourceIPsPrevent.get(sourceIP).longValue());
                counter3.setIP(sourceIP);
                counter3.setAction(1);
                counter3.save(connection);
            }
        }
        for (String sourceIP : counterSourceIPsDetect.keySet()) {
            if (sourceIP != null && sourceIP.length() > 0) {
                Counter3IP counter3 = new Counter3IP();
                counter3.setType(22);
                counter3.setCountDate(toTime);
                counter3.setHostID(hostID);
                counter3.setValue(counterSourceIPsDetect.get(sourceIP).longValue());
                counter3.setIP(sourceIP);
                counter3.setAction(6);
                counter3.save(connection);
            }
        }
    }

    /**
     * Builds one random packet log for time. It first sets the repeat count, direction, frame type
     * and MACs; IP frames then get a protocol and IPs, and TCP or UDP frames also get flags and
     * ports. Finally it chooses Type, Action and rank, and sometimes sets the 0x80 bit of Action.
     * It never returns null.
     */
    private static JSONEvent randomPacketLog(
            long time, Integer hostID, int hostAssetValue, String interfaceMAC, String interfaceIP,
            List<PacketFilter> packetFilters,
            Map<Integer, Integer> actionToRankMap) {

        JSONEvent p = new JSONEvent();

        p.setProperty("EventType", EventType.PACKETLOG.toString());
        p.setProperty("LogDate", new Date(time));
        // These are defaults that later branches may overwrite; RepeatCount 1 and ports of 0 stay
        // unless a later branch changes them.
        p.setProperty("RepeatCount", 1);
        p.setProperty("SourcePort", 0);
        p.setProperty("DestinationPort", 0);

        // A higher draw gives more repeats and a later EndLogDate. For example, a draw of 88 gives
        // RepeatCount 3 ending 6000 ms after time, while 75 or below keeps RepeatCount 1 and sets
        // no EndLogDate.
        int repeat = RandomUtilities.randomInt(0, 100);
        if (repeat > 95) {
            p.setProperty("RepeatCount", 5);
            p.setProperty("EndLogDate", new Date(time + 10000));
        } else if (repeat > 90) {
            p.setProperty("RepeatCount", 4);
            p.setProperty("EndLogDate", new Date(time + 8000));
        } else if (repeat > 85) {
            p.setProperty("RepeatCount", 3);
            p.setProperty("EndLogDate", new Date(time + 6000));
        } else if (repeat > 75) {
            p.setProperty("RepeatCount", 2);
            p.setProperty("EndLogDate", new Date(time + 3000));
        }

        p.setProperty("HostID", hostID);
        if (RandomUtilities.randomInt(0, 1) == 1) {
            p.setProperty("Direction", 1);
        } else {
            p.setProperty("Direction", 0);
        }
        p.setProperty("Interface", interfaceMAC);

        int type = RandomUtilities.randomInt(0, 100);
        if (type < 90) {
            // 90% IP
            p.setProperty("Frame", 2048);
        } else if (type < 95) {
            // 5% ARP
            p.setProperty("Frame", 2054);
        } else if (type < 96) {
            // 1% RARP
            p.setProperty("Frame", 32821);
        } else {
            // Other
            p.setProperty("Frame", RandomUtilities.randomInt(0, 65535));
        }

        // Direction 0 makes the random peer the sender and this host's interface the receiver, and
        // direction 1 swaps them; the IPs below follow the same rule.
        if (p.getPropertyAsInteger("Direction") == Integer.valueOf(0)) {
            p.setProperty("SourceMAC", RandomUtilities.randomMAC());
            p.setProperty("DestinationMAC", interfaceMAC);
        } else {
            p.setProperty("SourceMAC", interfaceMAC);
            p.setProperty("DestinationMAC", RandomUtilities.randomMAC());
        }

        // Protocol, IPs, flags and ports are set only for frame 2048; other frames carry only
        // MACs, size, type and action.
        if (p.getPropertyAsInteger("Frame").intValue() == 2048) {
            // Draws of 90 and of 97 and above fall through to the last branch and get a random
            // protocol number.
            int pr = RandomUtilities.randomInt(0, 100);
            if (pr < 40) {
                p.setProperty("Protocol", 6); // TCP
            } else if (pr < 80) {
                p.setProperty("Protocol", 17); // UDP
            } else if (pr < 90) {
                p.setProperty("Protocol", 1); // ICMP
            } else if (pr == 91) {
                p.setProperty("Protocol", 2); // IGMP
            } else if (pr == 92) {
                p.setProperty("Protocol", 3); // Gateway-to-Gateway Protocol
            } else if (pr == 93) {
                p.setProperty("Protocol", 12); // PUP
            } else if (pr == 94) {
                p.setProperty("Protocol", 22); // XNS IDP
            } else if (pr == 95) {
                p.setProperty("Protocol", 77); // Sun ND
            } else if (pr == 96) {
                p.setProperty("Protocol", 255); // Raw IP
            } else {
                p.setProperty("Protocol", RandomUtilities.randomInt(0, 255)); // Some other protocol
            }

            if (p.getPropertyAsInteger("Direction") == Integer.valueOf(0)) {
                p.setProperty("SourceIP", RandomUtilities.randomExternalIP());
                p.setProperty("DestinationIP", interfaceIP);
            } else {
                p.setProperty("SourceIP", interfaceIP);
                p.setProperty("DestinationIP", RandomUtilities.randomExternalIP());
            }

            if (p.getPropertyAsInteger("Protocol") == 6 || p.getPropertyAsInteger("Protocol") == 17) {
                p.setProperty("Flags", FLAGS[RandomUtilities.randomInt(0, FLAGS.length - 1)]);
                p.setProperty("SourcePort", RandomUtilities.randomPort());
                p.setProperty("DestinationPort", RandomUtilities.randomPort());
            }
        }
        p.setProperty("PacketSize", RandomUtilities.randomInt(50, 500));

        // Defaults are Type 123 with a null PacketFilterID; they are replaced below if a filter is
        // picked or a static type is drawn.
        p.setProperty("Type", 123);
        // (1) prevent
        p.setProperty("Action", 1);
        p.setProperty("PacketFilterID", null);

        // A negative asset value is treated as 1 before it is multiplied into Rank.
        if (hostAssetValue < 0) {
            hostAssetValue = 1;
        }
        // about 4% of the logs come from header packet filters
        if (packetFilters.size() > 0 && (RandomUtilities.percentChance(4))) {
            // A log tied to a filter gets Type 1, plus Action 1 when the filter's FilterAction is
            // 2 and Action 6 otherwise. Its Rank is the asset value times that action's rank, so
            // asset 5 with rank 3 gives 15.
            p.setProperty("Type", 1);
            PacketFilter pf = packetFilters.get(RandomUtilities.randomInt(0, (packetFilters.size() - 1)));
            if (pf.getFilterAction() == 2) {
                p.setProperty("Action", 1);
            } else {
                p.setProperty("Action", 6);
            }
            p.setProperty("PacketFilterID", pf.getPacketFilterID());
            p.setProperty("HostAssetValue", Integer.valueOf(hostAssetValue).shortValue());
            p.setProperty("FilterSeverityValue", actionToRankMap.get(pf.getFilterAction()).shortValue());
            p.setProperty("Rank", (hostAssetValue * actionToRankMap.get(pf.getFilterAction())));
        } else {
            // A log without a filter takes its rank from the entry stored under the null key of
            // actionToRankMap.
            p.setProperty("HostAssetValue", Integer.valueOf(hostAssetValue).shortValue());
            p.setProperty("FilterSeverityValue", actionToRankMap.get(null).shortValue());
            p.setProperty("Rank", (hostAssetValue * actionToRankMap.get(null)));
            // A TCP log keeps Type 123 unless the draw is 0–3, which maps to Types 100–103.
            if (p.getPropertyAsInteger("Protocol") == Integer.valueOf(6)) {
                int i = RandomUtilities.randomInt(0, 10);
                if (i == 0) {
                    p.setProperty("Type", 100);
                } else if (i == 1) {
                    p.setProperty("Type", 101);
                } else if (i == 2) {
                    p.setProperty("Type", 102);
                } else if (i == 3) {
                    p.setProperty("Type", 103);
                }
            } else if (p.getPropertyAsInteger("Protocol") == Integer.valueOf(17)) {
                // UDP draws 0–5 map to Types 100–103, 119 and 123, and every other draw gives 121,
                // so most UDP logs are Type 121.
                int i = RandomUtilities.randomInt(0, 30);
                if (i == 0) {
                    p.setProperty("Type", 100);
                } else if (i == 1) {
                    p.setProperty("Type", 101);
                } else if (i == 2) {
                    p.setProperty("Type", 102);
                } else if (i == 3) {
                    p.setProperty("Type", 103);
                } else if (i == 4) {
                    p.setProperty("Type", 119);
                } else if (i == 5) {
                    p.setProperty("Type", 123);
                } else {
                    p.setProperty("Type", 121);
                }
            } else {
                if (RandomUtilities.percentChance(3)) {
                    // only non TCP/UDP packets get this type
                    p.setProperty("Type", 106);
                }
            }
        }

        // This runs after Action is set, so it can turn 1 into 129 or 6 into 134, which the caller
        // then sums as detect.
        if (RandomUtilities.percentChance(4)) {
            // set the 0x80 action bit
            p.setProperty("Action", p.getPropertyAsInteger("Action") | 0x80);
        }

        return p;
    }

    /**
     * Builds one random payload log, using the same repeat, direction and MAC scheme as packet
     * logs. The protocol is only TCP, UDP or ICMP, the payload filter is biased toward the first
     * entries, Action is random, and Rank comes from the filter's severity. It never returns null,
     * and the filter list must not be empty.
     */
    private static JSONEvent randomPayloadLog(
            long time,
            Integer hostID,
            int hostAssetValue,
            String interfaceMAC,
            String interfaceIP,
            List<PayloadFilter2> payloadFilters,
            Map<Integer, Integer> severityToRankMap) {

        JSONEvent p = new JSONEvent();
        p.setProperty("EventType", EventType.PAYLOADLOG.toString());
        p.setProperty("LogDate", new Date(time));
        p.setProperty("RepeatCount", 1);
        p.setProperty("SourcePort", 0);
        p.setProperty("DestinationPort", 0);

        int repeat = RandomUtilities.randomInt(0, 100);
        if (repeat > 95) {
            p.setProperty("RepeatCount", 5);
            p.setProperty("EndLogDate", new Date(time + 10000));
        } else if (repeat > 90) {
            p.setProperty("RepeatCount", 4);
            p.setProperty("EndLogDate", new Date(time + 8000));
        } else if (repeat > 85) {
            p.setProperty("RepeatCount", 3);
            p.setProperty("EndLogDate", new Date(time + 6000));
        } else if (repeat > 75) {
            p.setProperty("RepeatCount", 2);
            p.setProperty("EndLogDate", new Date(time + 3000));
        }

        p.setProperty("HostID", hostID);
        if (RandomUtilities.randomInt(0, 1) == 1) {
            // Payload logs store direction under Direction2, and the MAC and IP choices below read
            // that key.
            p.setProperty("Direction2", 1);
        } else {
            p.setProperty("Direction2", 0);
        }
        p.setProperty("Interface", interfaceMAC);

        if (p.getPropertyAsInteger("Direction2") == Integer.valueOf(0)) {
            p.setProperty("SourceMAC", RandomUtilities.randomMAC());
            p.setProperty("DestinationMAC", interfaceMAC);
        } else {
            p.setProperty("SourceMAC", interfaceMAC);
            p.setProperty("DestinationMAC", RandomUtilities.randomMAC());
        }

        int pr = RandomUtilities.randomInt(0, 100);
        if (pr < 60) {
            p.setProperty("Protocol", 6); // TCP
        } else if (pr < 85) {
            p.setProperty("Protocol", 17); // UDP
        } else {
            p.setProperty("Protocol", 1); // ICMP
        }

        if (p.getPropertyAsInteger("Direction2") == Integer.valueOf(0)) {
            p.setProperty("SourceIP", RandomUtilities.randomExternalIP());
            p.setProperty("DestinationIP", interfaceIP);
        } else {
            p.setProperty("SourceIP", interfaceIP);
            p.setProperty("DestinationIP", RandomUtilities.randomExternalIP());
        }

        // Only a source port is set, so DestinationPort stays 0 on every payload log.
        if (p.getPropertyAsInteger("Protocol") == Integer.valueOf(6) || p.getPropertyAsInteger("Protocol") == Integer.valueOf(17)) {
            p.setProperty("Flags", FLAGS[RandomUtilities.randomInt(0, FLAGS.length - 1)]);
            p.setProperty("SourcePort", RandomUtilities.randomPort());
        }

        // Starts with a uniform pick. When more than 50 filters exist, a second draw below 7
        // replaces it with a pick from indices 0 to 50, so with 200 filters the first 51 appear
        // far more often.
        PayloadFilter2 pf = payloadFilters.get(RandomUtilities.randomInt(0, (payloadFilters.size() - 1)));
        // favour the first filters so that some logs show up more often than others
        if (payloadFilters.size() > 50 && RandomUtilities.randomInt(0, 10) < 7) {
            pf = payloadFilters.get(RandomUtilities.randomInt(0, 50));
        }
        p.setProperty("PayloadFilterID", pf.getPayloadFilter2ID());
        p.setProperty("ConnectionTypeID", pf.getConnectionTypeID());
        p.setProperty("IPDatagramLength", RandomUtilities.randomInt(50, 500));

        // Five Action values each take a band of 16 draws, and Action 2 takes every draw from 80
        // up.
        int randomInt = RandomUtilities.randomInt(0, 100);
        int action = 0;
        if (randomInt < 16) {
            action = 1;
        } else if (randomInt < 32) {
            action = 4;
        } else if (randomInt < 48) {
            action = 3;
        } else if (randomInt < 64) {
            action = 6;
        } else if (randomInt < 80) {
            action = 5;
        } else {
            action = 2;
        }

        // Action 6 never gets the 0x80 bit, so it stays 6 and is always summed as detect.
        if (RandomUtilities.randomInt(0, 100) < 20) {
            // set the 0x80 bit on roughly 20% of the actions other than 6
            if (action != 6) {
                action |= 0x80;
            }
        }

        p.setProperty("Action", action);
        if (hostAssetValue < 0) {
            hostAssetValue = 1;
        }
        // The filter's severity must have an entry in severityToRankMap. Rank is the asset value
        // times that rank, so asset 4 with rank 10 gives 40.
        int severity = pf.getSeverity();
        short severityValue = severityToRankMap.get(severity).shortValue();

        p.setProperty("HostAssetValue", Integer.valueOf(hostAssetValue).shortValue());
        p.setProperty("FilterSeverityValue", (int) severityValue);
        p.setProperty("Severity", (short) severity);
        p.setProperty("Rank", hostAssetValue * severityValue);

        return p;
    }

    /**
     * Fixed display name for this provider.
     */
    public String getProviderName() {
        return "Data Provider for Network [Firewall + IPS] Module";
    }

    /**
     * May save one reconnaissance system event for the host, using the chosen type's failure event
     * and description resource. It returns at once if shutdown was requested.
     */
    public static void generateTrafficAnalysis(Integer hostID, TNSession connection, ICheckShutdown checkShutdown) throws SQLException {
        if (checkShutdown != null && !checkShutdown.canContinue()) {
            return;
        }
        Resource resource = null;

        ActiveHostErrorType aheType;
        //populate fraction distribution for each traffic anomaly
        int randomInt = RandomUtilities.randomInt(0, 100);
        // The draw picks one of five probe error types from fixed bands, and a draw of 85 or above
        // returns without saving any event.
        if (randomInt < 16) {
            aheType = NetworkActiveHostError.Type.AGENT_PROBE_FINGERPRINT_DETECTED;
        } else if (randomInt < 32) {
            aheType = NetworkActiveHostError.Type.AGENT_PROBE_XMAS_DETECTED;
        } else if (randomInt < 48) {
            aheType = NetworkActiveHostError.Type.AGENT_PROBE_NULL_DETECTED;
        } else if (randomInt < 64) {
            aheType = NetworkActiveHostError.Type.AGENT_PROBE_SYNFIN_DETECTED;
        } else if (randomInt < 85) {
            aheType = NetworkActiveHostError.Type.AGENT_PROBE_SCAN_DETECTED;
        } else {
            return;
        }
        resource = aheType.getFailureEvent().getDescriptionResource();

        SystemEventPeer.saveEvent(aheType.getFailureEvent(), Host.class, hostID, "", resource, 0, connection);
    }
}
