/*
 * Static helpers for payload log events: fetching them by key, by criteria or as a count through
 * the event retrieval component, filling in raw packet hex from a separate data lookup, populating
 * localized summary fields, exporting lists as CSV to a stream or byte array, and registering
 * search column mappings. The CSV path writes the header row, then calls addPayloadLogData so that
 * events needing raw packet hex get it before their rows are written. The class keeps no state of
 * its own.
 */
package com.pelsavio.ds.network.db;

import com.microsoft.sqlserver.jdbc.StringUtils;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.PayloadLogAttributes;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.network.search.PayloadLogSearchConverter;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.DPINameProvider;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class PayloadLogPeer {

    /**
     * Wraps whatever retrieveByEventKey returns for the PAYLOADLOG event type in a new
     * PayloadLogJSONEvent.
     */
    public static PayloadLogJSONEvent retrieveByPK(Long primaryKeyID, TNSession session) throws SQLException {
        return new PayloadLogJSONEvent(EventsComponentFactory.getEventRetrieval().retrieveByEventKey(EventType.PAYLOADLOG, primaryKeyID, session));
    }

    /**
     * Each retrieved record becomes its own PayloadLogJSONEvent, in the order the retrieval
     * returns them.
     */
    public static List<PayloadLogJSONEvent> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return EventsComponentFactory.getEventRetrieval().doSelect(EventType.PAYLOADLOG, criteria, session).stream().map(PayloadLogJSONEvent::new).collect(Collectors.toList());
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return EventsComponentFactory.getEventRetrieval().doCount(EventType.PAYLOADLOG, criteria, session);
    }

    /**
     * Fills raw packet hex into events in one batched fetch. It collects distinct data IDs, loads
     * them with a single getPayloadLogDatas call, maps each ID to its "Data2" bytes, and then
     * hands the bytes to populateHex on each event whose ID is in the map.
     */
    public static void addPayloadLogData(List<PayloadLogJSONEvent> events, TNSession session) throws SQLException {
        if(events.isEmpty()) {
            return;
        }

        List<Long> dataIds = new ArrayList<>();

        for(PayloadLogJSONEvent event : events) {
            // An event is skipped if it has no raw packet data or already carries agent log hex.
            if(!event.isRawPacketDataAvailable() || !StringUtils.isEmpty(event.getAgentLogDataAsHex())) {
                continue;
            }

            Long dataId = event.getPayloadLogDataID();
            // Duplicates are dropped so each ID is requested once, for example IDs 7, 7, 9 become
            // the request [7, 9].
            if(dataId != null && !dataIds.contains(dataId)) {
                dataIds.add(dataId);
            }
        }

        if(dataIds.isEmpty()) {
            return;
        }

        List<EventProperties> datas = EventsComponentFactory.getEventRetrieval().getPayloadLogDatas(dataIds, session);
        Map<Long, byte[]> dataMap = new HashMap<>();

        for(EventProperties data : datas) {
            // If the result holds the same ID twice, the later entry replaces the earlier one in
            // the map.
            dataMap.put(data.getPropertyAsLong("PayloadLogDataID"), data.getPropertyAsByteArray("Data2"));
        }

        if(dataMap.isEmpty()) {
            return;
        }

        // This pass does not repeat the first pass's filter, so any event whose ID is in the map
        // gets populateHex, including events the first pass skipped but that share an ID.
        for (PayloadLogJSONEvent event : events) {
            Long dataId = event.getPayloadLogDataID();
            if(dataId != null) {
                byte[] data = dataMap.get(dataId);
                // IDs absent from the fetched data leave their events unchanged.
                if(data != null) {
                    event.populateHex(data);
                }
            }
        }
    }

    public static void populateSummaryFields(List<PayloadLogJSONEvent> payloadLogs, HostNameProvider hnp, DPINameProvider np, ConnectionTypeNameProvider ctnp, TagSummaryProvider tg, TNSession session) throws SQLException {
        // Same as the overload below with forEventForwarding set to false.
        populateSummaryFields(payloadLogs, hnp, np, ctnp, tg, false, session);
    }

    public static void populateSummaryFields(List<PayloadLogJSONEvent> payloadLogs, HostNameProvider hnp, DPINameProvider np, ConnectionTypeNameProvider ctnp, TagSummaryProvider tg, boolean forEventForwarding, TNSession session) throws SQLException {
        // One ResourceManager, built from the session's locale, is shared by every event in the
        // list.
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), NetworkPluginConstants.NAMESPACE);
        for(PayloadLogJSONEvent pl : payloadLogs) {
            pl.populateSummaryFields(rm, hnp, np, ctnp, tg, forEventForwarding, session);
        }
    }

    /**
     * Converts a list of payloadLogs to csv
     */
    public static void toCSV(OutputStream outputStream, String charsetName, Locale locale, List<PayloadLogJSONEvent> payloadList, TNSession session) throws Exception {
        // Closing the writer at the end of this block also closes the caller's output stream. An
        // unknown charsetName fails here, before anything is written.
        try(Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, charsetName))) {
            toCSV(out, locale, payloadList, session);
            out.flush();
        }
    }

    /**
     * Header labels come from the locale argument, not from the session's locale. The header is
     * written before addPayloadLogData runs, so if that fetch throws, the header is already in the
     * writer.
     */
    public static void toCSV(Writer out, Locale locale, List<PayloadLogJSONEvent> payloadLogList, TNSession session) throws Exception {
        CsvWriter writer = new CsvWriter(out);
        ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);

        PayloadLogJSONEvent.writeHeaderRow(writer, rm);

        addPayloadLogData(payloadLogList, session);

        for (int index = 0; index < payloadLogList.size(); index++) {
            PayloadLogJSONEvent payloadLog = payloadLogList.get(index);
            payloadLog.toCSV(writer);
            // Flushes after rows 0, 5000, 10000 and so on. For example, 12000 rows flush three
            // times. This method does no final flush, so the caller must flush or close out.
            if (index % 5000 == 0) {
                out.flush();
            }
        }
    }

    /**
     * Export to CSV byte array
     *
     * @return CSV string in bytes
     */
    public static byte[] exportToCSV(List<PayloadLogJSONEvent> list, Locale locale, TNSession session) throws Exception {
        // The byte encoding comes from a system setting rather than from the locale. The whole CSV
        // is built as one in-memory String and is encoded only at the end.
        String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, session).getValueAsString();
        StringWriter sw = new StringWriter(1024);
        // StringWriter keeps its content after the PrintWriter is closed, so sw is still readable
        // on the return line.
        try (PrintWriter pw = new PrintWriter(sw)) {
            toCSV(pw, locale, list, session);
            pw.flush();
        }
        // getBytes with an unsupported encoding name throws UnsupportedEncodingException after all
        // rows have already been built.
        return sw.toString().getBytes(characterEncoding);
    }

    public static SearchConverter getSearchConverter(Search2<PayloadLogJSONEvent> search, List<LightPayloadFilter2> filters, List<LightConnectionType> connectionTypes, List<LightHost> hosts, ResourceManager rm) {
        // Builds a new converter on each call from the given filters, connection types, hosts and
        // resources.
        return new PayloadLogSearchConverter(search, filters, connectionTypes, hosts, rm);
    }

    /**
     * Entries registered by name alone are the derived summary fields. The four-argument entries
     * bind a search name to a column of the "payloadlogs" table and to that attribute's type.
     */
    public static void addSearchColumnMaps(Search2<PayloadLogJSONEvent> search) {
        search.addSearchColumnMap("summaryHostname");
        search.addSearchColumnMap("summaryReason");
        search.addSearchColumnMap("summaryConnectionTypeName");
        search.addSearchColumnMap("summaryAction");
        search.addSearchColumnMap("summaryRank");
        search.addSearchColumnMap("summarySeverity");
        search.addSearchColumnMap("summaryDirection");
        search.addSearchColumnMap("summaryFlow");
        search.addSearchColumnMap("summaryProtocol");
        search.addSearchColumnMap("summaryFrame");

        search.addSearchColumnMap("interface", "payloadlogs", "Interface", PayloadLogAttributes.getType("Interface"));
        search.addSearchColumnMap("flags", "payloadlogs", "Flags", PayloadLogAttributes.getType("Flags"));
        search.addSearchColumnMap("sourceIP", "payloadlogs", "SourceIP", PayloadLogAttributes.getType("SourceIP"));
        search.addSearchColumnMap("sourceMac", "payloadlogs", "SourceMAC", PayloadLogAttributes.getType("SourceMAC"));
        search.addSearchColumnMap("destinationIP", "payloadlogs", "DestinationIP", PayloadLogAttributes.getType("DestinationIP"));
        search.addSearchColumnMap("destinationMac", "payloadlogs", "DestinationMAC", PayloadLogAttributes.getType("DestinationMAC"));
        search.addSearchColumnMap("repeatCount", "payloadlogs", "RepeatCount", PayloadLogAttributes.getType("RepeatCount"));
        // The summary port search names map straight onto the SourcePort and DestinationPort
        // columns, unlike the name-only summary entries above.
        search.addSearchColumnMap("summarySourcePort", "payloadlogs", "SourcePort", PayloadLogAttributes.getType("SourcePort"));
        search.addSearchColumnMap("summaryDestinationPort", "payloadlogs", "DestinationPort", PayloadLogAttributes.getType("DestinationPort"));
        search.addSearchColumnMap("IPDatagramLength", "payloadlogs", "IPDatagramLength", PayloadLogAttributes.getType("IPDatagramLength"));
        search.addSearchColumnMap("summaryOrigin");

        // The container, image, process, pod and interface type attributes are mapped the same way
        // as the network fields.
        search.addSearchColumnMap("containerName", "payloadlogs", "ContainerName", PayloadLogAttributes.getType("ContainerName"));
        search.addSearchColumnMap("containerID", "payloadlogs", "ContainerID", PayloadLogAttributes.getType("ContainerID"));
        search.addSearchColumnMap("imageName", "payloadlogs", "ImageName", PayloadLogAttributes.getType("ImageName"));
        search.addSearchColumnMap("repoDigest", "payloadlogs", "RepoDigest", PayloadLogAttributes.getType("RepoDigest"));
        search.addSearchColumnMap("processName", "payloadlogs", "ProcessName", PayloadLogAttributes.getType("ProcessName"));
        search.addSearchColumnMap("podID", "payloadlogs", "PodID", PayloadLogAttributes.getType("PodID"));
        search.addSearchColumnMap("interfaceType", "payloadlogs", "InterfaceType", PayloadLogAttributes.getType("InterfaceType"));
    }
}
