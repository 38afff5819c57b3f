/*
 * Defines the dismissible WARNING alert type for payload filter matches, visible with the DPI
 * module. setExtensionPoints installs one PayloadFilterAlertExtensionPoints object as both the
 * is-current hook and the dismiss hook. isCurrent collects the hosts whose counter matches carry
 * the bind ID as PayloadFilter2ID, and dismissForAlertHosts deletes those counter matches for one
 * host, so the alert stops being current for it. Bind ID overrides come from
 * PayloadBindIDOverrideSet, and the type opts in to processing missing bind IDs and to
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

public class AlertTypePayloadFilterAlert extends AlertTypeDPI {
    @Override
    public String getKey() {
        return("all.alertTypes.payloadFilterAlert");
    }

    @Override
    public boolean canBeAlertAlways() {
        return(true);
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm alg) {
        // The instance has no fields, so sharing one between both hooks carries no state between
        // calls.
        PayloadFilterAlertExtensionPoints ext = new PayloadFilterAlertExtensionPoints();
        alg.setIsCurrentExtensionPoint(ext);
        alg.setDismissForAlertHostsExtensionPoint(ext);
    }

    protected static class PayloadFilterAlertExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer>, IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {
        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession tnSession) throws Exception {
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();
            // The cast requires AlertDataNetwork as module data; any other type throws
            // ClassCastException.
            AlertDataNetwork modData = (AlertDataNetwork)moduleData;

            for (CounterMatchNetwork counterMatch : modData.getCounterMatches()) {
                // The null check guards the equals call. Example: for bind ID 40 and matches (host
                // 2, filter 40) and (host 8, filter 41), only host 2 is added.
                if (counterMatch.getPayloadFilter2ID()!=null && counterMatch.getPayloadFilter2ID().equals(bindID)) {
                    returnData.isAlertCurrent = true;
                    returnData.currentHostIDs.add(counterMatch.getHostID());
                }
            }
            return(returnData);
        }
        @Override
        public void dismissForAlertHosts(IAlert2Host alertHost, IDatabaseAlert alert,
                List<? extends IAlert2Host> alertHosts, boolean updateAlertsWhenDone, TNSession tnSession) throws SQLException {
            Integer payloadFilterID = Alert2NetworkPeer.getPayloadFilter2ID(alert, tnSession);
            // The guard means the message string is only built when debug logging is on; log is
            // the static logger from AlertTypeNetwork.
            if (log.isDebugEnabled()) {
                log.debug("Dismiss IPS alerts for host: " +
                        alertHost.getHostID() + ", Payload Filter ID: " + payloadFilterID);
            }
            // A null filter ID still reaches the debug log, but nothing is deleted.
            if (payloadFilterID != null) {
                // The condition is HostID = host AND PayloadFilter2ID = filter, so other hosts and
                // other filters are left untouched.
                Where w = new Where(new Where("HostID", alertHost.getHostID()), Where.AND, new Where("PayloadFilter2ID", payloadFilterID));
                CounterMatchNetworkPeer.doDelete(w, tnSession);
            }
        }
    }

    @Override
    public Severity getSeverity() {
        return(Severity.WARNING);
    }

    @Override
    public boolean isDismissible() {
        return(true);
    }

    @Override
    public boolean shouldProcessMissingBindID() {
        return(true);
    }

    @Override
    public boolean isLinkedToHosts() {
        return(true);
    }

    /**
     * Returns a new PayloadBindIDOverrideSet on every call;
     * AlertTypePayloadFilterRequiresConfiguration uses the same class.
     */
    @Override
    public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
        return(new PayloadBindIDOverrideSet());
    }
}
