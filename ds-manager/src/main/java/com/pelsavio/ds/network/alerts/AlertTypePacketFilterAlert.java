/*
 * Defines the dismissible WARNING alert type for packet filter matches, visible with the FW
 * module. setExtensionPoints installs one PacketFilterAlertExtensionPoints object as both the
 * is-current hook and the dismiss hook of the processing algorithm. isCurrent scans the module's
 * counter matches for the bind ID. dismissForAlertHosts deletes one host's counter matches for the
 * alert's packet filter, which keeps the two hooks consistent. Bind ID overrides come from
 * PacketBindIDOverrideSet, and the type opts in to processing missing bind IDs and to
 * alert-always.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.network.db.CounterMatchNetwork;
import com.pelsavio.ds.network.db.CounterMatchNetworkPeer;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class AlertTypePacketFilterAlert extends AlertTypeFirewall {
    @Override
    public String getKey() {
        return("all.alertTypes.packetFilterAlert");
    }

    @Override
    public boolean canBeAlertAlways() {
        return(true);
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm alg) {
        // A single instance serves both hooks; it has no fields, so sharing it carries no state
        // between calls.
        PacketFilterAlertExtensionPoints extensions = new PacketFilterAlertExtensionPoints();
        alg.setIsCurrentExtensionPoint(extensions);
        alg.setDismissForAlertHostsExtensionPoint(extensions);
    }

    // The alert is current for hosts with counter matches on the packet filter; dismissing deletes those matches.
    protected static class PacketFilterAlertExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer>, IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {
        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession tnSession) throws Exception {
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();
            // The cast requires the algorithm to pass AlertDataNetwork as module data; any other
            // type throws ClassCastException.
            AlertDataNetwork modData = (AlertDataNetwork)moduleData;

            for (CounterMatchNetwork counterMatch : modData.getCounterMatches()) {
                // The null check comes first because equals is called on the filter ID. Example:
                // for bind ID 7 and matches (host 3, filter 7), (host 5, filter null) and (host 9,
                // filter 7), the alert is current and hosts 3 and 9 are added.
                if (counterMatch.getPacketFilterID()!=null && counterMatch.getPacketFilterID().equals(bindID)) {
                    returnData.isAlertCurrent = true;
                    returnData.currentHostIDs.add(counterMatch.getHostID());
                }
            }
            return(returnData);
        }
        @Override
        public void dismissForAlertHosts(IAlert2Host alertHost, IDatabaseAlert alert,
                List<? extends IAlert2Host> alertHosts, boolean updateAlertsWhenDone, TNSession tnSession) throws SQLException {
            // The filter ID is read from the stored alert through the session, not taken from the
            // counter matches.
            Integer packetFilterID = Alert2NetworkPeer.getPacketFilterID(alert, tnSession);
            // When the alert has no packet filter ID, nothing is deleted.
            if (packetFilterID != null) {
                // The condition is HostID = host AND PacketFilterID = filter, so other hosts'
                // matches and other filters' matches stay.
                Where w = new Where(new Where("HostID", alertHost.getHostID()), Where.AND, new Where("PacketFilterID", packetFilterID));
                CounterMatchNetworkPeer.doDelete(w, tnSession);
            }
        }
    }

    @Override
    public boolean isDismissible() {
        return(true);
    }

    @Override
    public boolean isLinkedToHosts() {
        return(true);
    }

    /**
     * Returns a new PacketBindIDOverrideSet on every call.
     */
    @Override
    public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
        return(new PacketBindIDOverrideSet());
    }

    @Override
    public Severity getSeverity() {
        return(Severity.WARNING);
    }

    @Override
    public boolean shouldProcessMissingBindID() {
        return(true);
    }
}
