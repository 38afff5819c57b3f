/*
 * Reads packet log events through the shared event retrieval component, wraps each result as a
 * PacketLogJSONEvent, and then fills in payload hex, summary fields and CSV output for those
 * events. doSelect leaves out the PacketLogData property unless the criteria name properties to
 * populate. addPacketLogData therefore fetches missing payloads afterwards, either by re-selecting
 * them by PacketLogID or by reading separate data rows through PacketLogDataPeer. toCSV writes a
 * header, fills payloads, then writes one row per event, and exportToCSV holds that output in
 * memory before encoding it with the configured export charset. The last methods register the
 * search columns and converter used when searching these events.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.PacketLogAttributes;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.search.PacketLogSearchConverter;
import com.pelsavio.ds.network.util.FirewallNameProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PacketLogPeer {
    public static PacketLogJSONEvent retrieveByPK(final Long primaryKeyID, final TNSession session) throws SQLException {
        return new PacketLogJSONEvent(EventsComponentFactory.getEventRetrieval().retrieveByEventKey(EventType.PACKETLOG, primaryKeyID, session));
    }

    /**
     * Any non-empty set of properties to populate sends the query down doSelectWithData, so a
     * caller that names PacketLogData, as addPacketLogData does, gets it back. With a null or
     * empty set, PacketLogData is excluded from every returned event.
     */
    public static List<PacketLogJSONEvent> doSelect(Criteria criteria, final TNSession session) throws SQLException {
        HashSet<String> properties = criteria.getPropertiesToPopulate();
        if (properties != null && !properties.isEmpty()) {
            return doSelectWithData(criteria, session);
        }
        return EventsComponentFactory.getEventRetrieval()
                .doSelectExcludeProperties(EventType.PACKETLOG, criteria, session, new String[] { "PacketLogData" })
                .stream().map(PacketLogJSONEvent::new).collect(Collectors.toList());
    }

    /**
     * Selects events without excluding any property, unlike the default path of doSelect.
     */
    public static List<PacketLogJSONEvent> doSelectWithData(Criteria criteria, final TNSession session) throws SQLException {
        return EventsComponentFactory.getEventRetrieval()
                .doSelect(EventType.PACKETLOG, criteria, session)
                .stream().map(PacketLogJSONEvent::new).collect(Collectors.toList());
    }

    public static int doCount(Criteria criteria, final TNSession session) throws SQLException {
        return EventsComponentFactory.getEventRetrieval().doCount(EventType.PACKETLOG, criteria, session);
    }

    /**
     * Sets the payload hex on each event that has raw packet data available and no agent log hex
     * yet. Events whose loaded PacketLogData is non-null are populated at once. The rest are
     * collected and resolved by up to two batched queries: one re-selecting PacketLogData by
     * PacketLogID, and one by distinct PacketLogDataID against the separate data table. An empty
     * list returns before any query, and the events are changed in place.
     */
    public static void addPacketLogData(final List<PacketLogJSONEvent> events, TNSession session) throws SQLException {
        if (events.isEmpty())
            return;

        List<Long> dataIds = new ArrayList<Long>();
        List<PacketLogJSONEvent> packetsWithoutData = new ArrayList<PacketLogJSONEvent>();
        for (PacketLogJSONEvent event : events) {
            // skip those without raw packet data or with agent log data already present
            if (!event.isRawPacketDataAvailable() || !StringUtils.isEmpty(event.getAgentLogDataAsHex())){
                continue;
            }
            byte[] data = null;
            // containsProperty is checked first because doSelect without named properties excludes
            // PacketLogData, so an absent property means the payload was never loaded.
            if (event.containsProperty("PacketLogData")) {
                data = event.getPacketLogData();
            }
            if (data == null) {
                packetsWithoutData.add(event);
                Long dataId = event.getPacketLogDataID();
                // Several events sharing one data row add a single entry to the IN list, because
                // duplicates and null IDs are skipped.
                if (dataId != null && !dataIds.contains(dataId)) {
                    dataIds.add(dataId);
                }
            } else {
                event.populateHex(data);
            }
        }

        // if there are no packets without data, we should return early
        if (packetsWithoutData.isEmpty())
            return;

        // get the individual ids
        List<Long> packetsWithoutDataIDs = packetsWithoutData.stream()
                .map(PacketLogJSONEvent::getPacketLogID)
                .collect(Collectors.toList());

        // Naming PacketLogID and PacketLogData as properties to populate makes doSelect take the
        // doSelectWithData path, so the returned events carry their payloads keyed by PacketLogID.
        Criteria crit = new Where("PacketLogID", Where.Operator.IN, PacketLogAttributes.getType("PacketLogID"), packetsWithoutDataIDs).criteria()
                .addPropertiesToPopulate(new String[] { "PacketLogID", "PacketLogData" });

        List<PacketLogJSONEvent> packetsWithData = doSelect(crit, session);
        Map<Long, byte[]> dataMap = new HashMap<Long, byte[]>();
        for (PacketLogJSONEvent p : packetsWithData) {
            dataMap.put(p.getPacketLogID(), p.getPacketLogData());
        }

        // Payloads found by data ID are applied first. If the PacketLogID re-select also returned
        // a payload for the same event, the loop further down calls populateHex on that event a
        // second time.
        if (!dataIds.isEmpty()) {
            Map<Long, byte[]> dataIdMap = new HashMap<Long, byte[]>();
            Criteria criteria = new Where("PacketLogDataID", Where.Operator.IN, Types.BIGINT, dataIds).criteria();
            List<PacketLogData> datas = PacketLogDataPeer.doSelect(criteria, session);
            for (PacketLogData data : datas) {
                dataIdMap.put(data.getPacketLogDataID(), data.getData());
            }

            if (!dataIdMap.isEmpty()) {
                for (PacketLogJSONEvent event : packetsWithoutData) {
                    Long dataId = event.getPacketLogDataID();
                    if (dataId != null) {
                        byte[] data = dataIdMap.get(dataId);
                        if (data != null) {
                            event.populateHex(data);
                        }
                    }
                }
            }
        }

        // When the PacketLogID re-select returned no events there is nothing more to apply. A null
        // payload stored in the map is skipped by the loop below.
        if (dataMap.isEmpty())
            return;

        for (PacketLogJSONEvent event : packetsWithoutData) {
            byte[] data = dataMap.get(event.getPacketLogID());
            if (data != null) {
                event.populateHex(data);
            }
        }
    }

    public static void populateSummaryFields(List<PacketLogJSONEvent> packetLogs,
                                             HostNameProvider hnp,
                                             FirewallNameProvider np,
                                             TagSummaryProvider tg,
                                             TNSession session) throws SQLException {
        populateSummaryFields(packetLogs, hnp, np, tg, false, session);
    }

    /**
     * Obtains one ResourceManager for the session locale in the plugin namespace and passes it to
     * every event, so it is looked up once per call rather than once per event. The
     * three-argument-provider overload above calls this with forEventForwarding set to false.
     */
    public static void populateSummaryFields(List<PacketLogJSONEvent> packetLogs,
                                             HostNameProvider hnp,
                                             FirewallNameProvider np,
                                             TagSummaryProvider tg,
                                             boolean forEventForwarding,
                                             TNSession session) throws SQLException {
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE);

        for (PacketLogJSONEvent pl : packetLogs) {
            pl.populateSummaryFields(rm, hnp, np, tg, forEventForwarding, session);
        }
    }

    public static void toCSV(final OutputStream outputStream, final String charsetName,
                             final Locale locale, List<PacketLogJSONEvent> packetList, TNSession session)
                                                             throws Exception {
        // The writer wraps the caller's stream, so closing it in try-with-resources also closes
        // outputStream. An unsupported charsetName makes the OutputStreamWriter constructor throw
        // before anything is written.
        try (final Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, charsetName))) {
            toCSV(out, locale, packetList, session);
            out.flush();
        }
    }

    /**
     * The header row is written before addPacketLogData runs, so payload lookup queries happen
     * after the header is already in the writer. Because addPacketLogData fills the events in the
     * given list, callers see populated hex afterwards.
     */
    public static void toCSV(final Writer out, final Locale locale, List<PacketLogJSONEvent> packetLogList, TNSession session) throws Exception {
        CsvWriter writer = new CsvWriter(out);

        //Setup Resource Manager
        ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);

        //Write Headers
        PacketLogJSONEvent.writeHeaderRow(writer, rm);

        //Populate packet data if needed
        addPacketLogData(packetLogList, session);

        for (int index = 0; index < packetLogList.size(); index++) {
            PacketLogJSONEvent packet = packetLogList.get(index);
            packet.toCSV(writer);

            // Flushes out at index 0 and then every 5000 rows, e.g. after rows 0, 5000 and 10000,
            // pushing buffered text to the stream during long exports. The final flush is left to
            // the caller or to the closing writer.
            if (index % 5000 == 0) out.flush();
        }
    }

    public static byte[] exportToCSV(final List<PacketLogJSONEvent> list, final Locale locale, TNSession session) throws Exception {
        // The export charset comes from a system setting and is applied only at the end, in
        // getBytes. An unsupported name makes getBytes throw only after the whole CSV has been
        // built.
        String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, session).getValueAsString();

        // The whole CSV is held in this StringWriter, so memory grows with the number of events;
        // 1024 is only the starting capacity.
        StringWriter sw = new StringWriter(1024);
        try (PrintWriter pw = new PrintWriter(sw)) {
            toCSV(pw,locale,list, session);
            pw.flush();
        }
        return sw.toString().getBytes(characterEncoding);
    }

    public static SearchConverter getSearchConverter(Search2<PacketLogJSONEvent> search,
            List<LightPacketFilter> packetFilters, List<LightHost> hosts, ResourceManager rm) {
        // A new converter is built on each call from the given filters, hosts and resources.
        return new PacketLogSearchConverter(search, packetFilters, hosts, rm);
    }

    /**
     * Registers the names that search can sort or filter on. Summary columns are registered by
     * name alone, while the others map a search name to a packetlogs column and its attribute
     * type; e.g. sourceIP maps to SourceIP, and summarySourcePort maps to SourcePort.
     */
    public static void addSearchColumnMaps(Search2<PacketLogJSONEvent> search) {
        search.addSearchColumnMap("summaryHostname");
        search.addSearchColumnMap("summaryReason");
        search.addSearchColumnMap("summaryAction");
        search.addSearchColumnMap("summaryRank");
        search.addSearchColumnMap("summaryDirection");
        search.addSearchColumnMap("summaryFrame");
        search.addSearchColumnMap("summaryProtocol");
        search.addSearchColumnMap("interface", "packetlogs", "Interface", PacketLogAttributes.getType("Interface"));
        search.addSearchColumnMap("flags", "packetlogs", "Flags", PacketLogAttributes.getType("Flags"));
        search.addSearchColumnMap("sourceIP", "packetlogs", "SourceIP", PacketLogAttributes.getType("SourceIP"));
        search.addSearchColumnMap("sourceMac", "packetlogs", "SourceMAC", PacketLogAttributes.getType("SourceMAC"));
        search.addSearchColumnMap("destinationIP", "packetlogs", "DestinationIP", PacketLogAttributes.getType("DestinationIP"));
        search.addSearchColumnMap("destinationMac", "packetlogs", "DestinationMAC", PacketLogAttributes.getType("DestinationMAC"));
        search.addSearchColumnMap("repeatCount", "packetlogs", "RepeatCount", PacketLogAttributes.getType("RepeatCount"));
        search.addSearchColumnMap("summarySourcePort", "packetlogs", "SourcePort", PacketLogAttributes.getType("SourcePort"));
        search.addSearchColumnMap("summaryDestinationPort", "packetlogs", "DestinationPort", PacketLogAttributes.getType("DestinationPort"));
        search.addSearchColumnMap("summaryOrigin");

        // container related columns
        search.addSearchColumnMap("containerName", "packetlogs", "ContainerName", PacketLogAttributes.getType("ContainerName"));
        search.addSearchColumnMap("containerID", "packetlogs", "ContainerID", PacketLogAttributes.getType("ContainerID"));
        search.addSearchColumnMap("imageName", "packetlogs", "ImageName", PacketLogAttributes.getType("ImageName"));
        search.addSearchColumnMap("repoDigest", "packetlogs", "RepoDigest", PacketLogAttributes.getType("RepoDigest"));
        search.addSearchColumnMap("processName", "packetlogs", "ProcessName", PacketLogAttributes.getType("ProcessName"));
        search.addSearchColumnMap("podID", "packetlogs", "PodID", PacketLogAttributes.getType("PodID"));
        search.addSearchColumnMap("interfaceType", "packetlogs", "InterfaceType", PacketLogAttributes.getType("InterfaceType"));
    }
}
