/*
 * Serves REST describe and list calls for packet log events on top of the generic BaseEventAPI.
 * Each call passes the packetlogs table and its ID, date and host column names, the PACKETLOG
 * event type, and a lambda that wraps the result in the matching response type. The other methods
 * supply the per-type steps: selecting rows, filling in summary fields, reading an event's ID and
 * converting a stored event into the REST PacketLogEvent.
 */
package com.pelsavio.ds.network.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.rest.api.IPacketLogEventAPI;
import com.pelsavio.ds.network.rest.object.DescribePacketLogEventResponse;
import com.pelsavio.ds.network.rest.object.ListPacketLogEventsResponse;
import com.pelsavio.ds.network.rest.object.PacketLogEvent;
import com.pelsavio.ds.network.util.FirewallNameProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.impl.BaseEventAPI;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PacketLogEventAPI extends BaseEventAPI<
        PacketLogJSONEvent, PacketLogEvent, DescribePacketLogEventResponse, ListPacketLogEventsResponse,
        Long> implements IPacketLogEventAPI {

    /**
     * The loop variable in populateSummaryFields is also named log and hides this field within
     * that loop.
     */
    protected static final Log log = LogFactory.getLog(PacketLogEventAPI.class);

    @Override
    public DescribePacketLogEventResponse describeEvent(String sessionID, Long eventId) throws Exception {
        // Describe needs only the table, the ID column and the host column; the lambda wraps the
        // single event in a DescribePacketLogEventResponse.
        return describeEvent(sessionID, eventId,
                "packetlogs", "PacketLogID", "HostID", EventType.PACKETLOG, event -> {
            return new DescribePacketLogEventResponse().withEvent(event);
        });
    }

    @Override
    public ListPacketLogEventsResponse listEvents(String sessionID, Long eventId, String eventIdOp, Long eventTime,
                                                  String eventTimeOp, Integer maxItems) throws Exception {
        // Unlike describe, listing also names LogDate as the time column, against which eventTime
        // and eventTimeOp apply. The lambda receives the page of events, the last event ID and the
        // more-events flag, and puts all three into the response.
        return listEvents(sessionID, eventId, eventIdOp, eventTime, eventTimeOp, maxItems,
                "packetlogs", "PacketLogID", "LogDate", "HostID", EventType.PACKETLOG,
                (events, lastEventId, moreEvents) -> {
                    return new ListPacketLogEventsResponse().withEvents(events)
                            .withLastEventID(lastEventId).withMoreEvents(moreEvents);
                });
    }

    /**
     * Selection is delegated to PacketLogPeer.doSelectWithData with the given criteria and
     * session.
     */
    protected List<PacketLogJSONEvent> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PacketLogPeer.doSelectWithData(criteria, session);
    }

    protected void populateSummaryFields(List<PacketLogJSONEvent> list, HostNameProvider hostNameProvider,
                                         TagSummaryProvider tagSummaryProvider, TNSession session) throws SQLException {

        // The firewall-name provider and the resource manager are each built once per call, for
        // this session's locale and the network namespace, and shared by every event in the loop.
        FirewallNameProvider nameProvider = new FirewallNameProvider(session);
        ResourceManager rm = ResourceManager.getInstance(session.getDefaultLocale(), NetworkPluginConstants.NAMESPACE);
        // Packet log data is added for the whole list in one call, before the per-event loop fills
        // in summary fields.
        PacketLogPeer.addPacketLogData(list, session);

        for (PacketLogJSONEvent log : list) {
            log.populateSummaryFields(rm, hostNameProvider, nameProvider, tagSummaryProvider, session);
        }
    }

    @Override
    protected Long getEventId(PacketLogJSONEvent event) {
        return event.getID().longValue();
    }

    @Override
    protected PacketLogEvent convertEvent(PacketLogJSONEvent jsonEvent) {
        PacketLogEvent event = new PacketLogEvent();
        event.id = jsonEvent.getID().longValue();
        event.logTime = jsonEvent.getLogDate();
        event.driverTime = String.valueOf(jsonEvent.getDriverTime());
        event.hostname = jsonEvent.getSummaryHostname();
        event.reason = jsonEvent.getSummaryReason();
        event.tags = jsonEvent.getSummaryTags();
        event.action = jsonEvent.getSummaryAction();
        event.rank = jsonEvent.getSummaryRank();
        event.direction = jsonEvent.getSummaryDirection();
        event.interfaceString = jsonEvent.getInterface();
        event.frame = jsonEvent.getSummaryFrame();
        event.protocol = jsonEvent.getSummaryProtocol();
        event.flags = jsonEvent.getFlags();
        event.sourceIP = jsonEvent.getSummarySourceIP();
        event.sourceMAC = jsonEvent.getSourceMAC();
        event.sourcePort = jsonEvent.getSummarySourcePort();
        event.destinationIP = jsonEvent.getSummaryDestinationIP();
        event.destinationMAC = jsonEvent.getDestinationMAC();
        event.destinationPort = jsonEvent.getSummaryDestinationPort();
        event.packetSize = String.valueOf(Integer.valueOf(jsonEvent.getPacketSize()));
        event.repeatCount = String.valueOf(jsonEvent.getRepeatCount());
        event.endLogDate = jsonEvent.getSummaryEndLogDate();
        event.flow = jsonEvent.getSummaryFlow();
        event.status = String.valueOf(jsonEvent.getStatus());
        event.noteString = jsonEvent.getNoteString();
        event.dataFlags = String.valueOf(jsonEvent.getDataFlags());
        // A null data index becomes an empty string, since String.valueOf on a null object would
        // give the text "null".
        event.dataIndex =  jsonEvent.getDataIndex() == null ? "" : String.valueOf(jsonEvent.getDataIndex());
        event.hex =  jsonEvent.getAgentLogDataAsHex();
        event.origin =  jsonEvent.getSummaryOrigin();
        return event;
    }
}
