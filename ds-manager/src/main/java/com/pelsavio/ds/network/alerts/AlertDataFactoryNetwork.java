/*
 * Builds alert summary detail sets for the network objects linked to a given batch of alerts. It
 * collects the distinct alert IDs and loads the matching Alert2Network link rows with one IN
 * query. It splits their nullable packet filter, payload filter and connection type IDs into three
 * lists, then fetches the light view rows and adapter links for each list that is not empty.
 * Non-empty input always yields three sets in a fixed order; empty input yields an empty list.
 * getData hands out a fresh AlertDataNetwork for the full preload.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.Alert2Network;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightConnectionTypePeer;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilterPeer;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertDataFactoryNetwork implements IAlertDataFactory {

    /**
     * Returns a new instance on every call, so callers never share its mutable lists.
     */
    public IAlertData getData() {
        return new AlertDataNetwork();
    }

    public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(List<? extends IDatabaseAlert> databaseAlerts, TNSession con) throws SQLException {
        List<IAlertData.SummaryDetailSet> returnList = new ArrayList<IAlertData.SummaryDetailSet>();
        
        // Returns an empty list, not three empty sets, so callers must not assume three entries;
        // this also avoids running an IN query with no values.
        if (databaseAlerts.isEmpty()) {
            return returnList;
        }
        // get alert 2 network objects associated with the alerts passed in
        Set<Integer> alertIDs = new HashSet<Integer>();
        // The HashSet drops repeated alert IDs, so alerts with Alert2IDs 5, 5 and 7 produce IN (5,
        // 7).
        for (IDatabaseAlert a: databaseAlerts) {
            alertIDs.add(a.getAlert2ID());
        }
        Where whereLinked = new Where("Alert2ID", Where.IN, Types.INTEGER, alertIDs.toArray(new Integer[0]));
        List<Alert2Network> links = Alert2NetworkPeer.doSelect(new Criteria(whereLinked), con);
        
        // collect the IDs of the linked objects
        List<Integer> packetFilterIDs = new ArrayList<Integer>();
        List<Integer> payloadFilter2IDs = new ArrayList<Integer>();
        List<Integer> connectionTypeIDs = new ArrayList<Integer>();
        // One link row can carry more than one ID, and each non-null ID is recorded. These lists
        // are not deduplicated, but an IN clause with repeated values still matches each row only
        // once.
        for (Alert2Network link: links) {
            if (link.getPacketFilterID() != null) {
                packetFilterIDs.add(link.getPacketFilterID());
            }
            if (link.getPayloadFilter2ID() != null) {
                payloadFilter2IDs.add(link.getPayloadFilter2ID());
            }
            if (link.getConnectionTypeID() != null) {
                connectionTypeIDs.add(link.getConnectionTypeID());
            }
        }
        
        // create summary detail set of packet filters
        List<LightPacketFilter> packetFilters = new ArrayList<LightPacketFilter>();
        List<Alert2Network.LinkedToAdapterPacketFilter> packetFilterLinks = new ArrayList<Alert2Network.LinkedToAdapterPacketFilter>();
        // Skips the query when no link names a packet filter, so the set then holds two empty
        // lists instead of an IN clause with no values.
        if (packetFilterIDs.size() > 0) {
            packetFilters = LightPacketFilterPeer.doSelect(new Criteria(new Where("PacketFilterID",Where.IN,Types.INTEGER,packetFilterIDs.toArray(new Integer[0]))), con);
            // Passes the full list of links; choosing the packet filter links is left to the peer
            // method.
            packetFilterLinks = Alert2NetworkPeer.getLinkedToPacketFilterAdapters(links);
        }
        
        // create summary detail set of payload filter2s
        List<LightPayloadFilter2> payloadFilter2s = new ArrayList<LightPayloadFilter2>();
        List<Alert2Network.LinkedToAdapterPayloadFilter2> payloadFilter2Links = new ArrayList<Alert2Network.LinkedToAdapterPayloadFilter2>();
        if (payloadFilter2IDs.size() > 0) {
            payloadFilter2s = LightPayloadFilter2Peer.doSelect(new Criteria(new Where("PayloadFilter2ID",Where.IN,Types.INTEGER,payloadFilter2IDs.toArray(new Integer[0]))), con);
            // Adapters are built from all the links, just as for packet filters.
            payloadFilter2Links = Alert2NetworkPeer.getLinkedToPayloadFilter2Adapters(links);
        }
        
        // create summary detail set of connection types
        List<LightConnectionType> connectionTypes = new ArrayList<LightConnectionType>();
        List<Alert2Network.LinkedToAdapterConnectionType> connectionTypeLinks = new ArrayList<Alert2Network.LinkedToAdapterConnectionType>();
        if (connectionTypeIDs.size() > 0) {
            connectionTypes = LightConnectionTypePeer.doSelect(new Criteria(new Where("ConnectionTypeID",Where.IN,Types.INTEGER,connectionTypeIDs.toArray(new Integer[0]))), con);
            // Runs only when at least one link names a connection type, matching the guard used
            // for the other two kinds.
            connectionTypeLinks = Alert2NetworkPeer.getLinkedToConnectionTypeAdapters(links);
        }
        
        // The order is packet filters, payload filters, connection types, the same order
        // AlertDataNetwork.getSummaryDetailSets uses.
        returnList.add(new IAlertData.SummaryDetailSet(packetFilters, packetFilterLinks));
        returnList.add(new IAlertData.SummaryDetailSet(payloadFilter2s, payloadFilter2Links));
        returnList.add(new IAlertData.SummaryDetailSet(connectionTypes, connectionTypeLinks));
        return returnList;
    }
}
