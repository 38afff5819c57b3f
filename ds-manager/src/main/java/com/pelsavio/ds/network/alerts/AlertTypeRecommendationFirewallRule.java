/*
 * Defines the firewall-rule counterpart of the application-type recommendation alert, built on the
 * firewall alert type. The dismissal hook resolves the host's firewall-rule recommendation for the
 * packet filter bound to the alert, then marks the host complete. Details come from the unresolved
 * recommendations for the firewall-rule action. No rule list or overrides are supplied. Bind IDs
 * are packet filter IDs, handled by PacketBindIDOverrideSet.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AlertTypeRecommendationFirewallRule extends AlertTypeFirewall {

    @Override
    public String getKey() {
        return "all.alertTypes.recommendationFirewallRule";
    }

    @Override
    public boolean isLinkedToHostRecommendations() {
        return true;
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm algorithm) {
        IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint extensionPoint = new RecommendationFirewallRuleExtensionPoints();
        // Replaces any dismissal hook already on the algorithm; the hook object keeps no state
        // between calls.
        algorithm.setDismissForAlertHostsExtensionPoint(extensionPoint);
    }

    // On dismissal, resolves the host's firewall rule recommendation and marks it complete
    static protected class RecommendationFirewallRuleExtensionPoints implements IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {
        @Override
        public void dismissForAlertHosts(IAlert2Host alert2Host, IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alert2Hosts, boolean updateAlertsWhenDone, TNSession session) throws SQLException {
            // Unlike the application-type hook, the target ID is the alert's packet filter ID.
            // Resolution runs first and markComplete follows only if no SQLException was thrown.
            HostRecoMemQuery.resolveHostRecommendation(alert2Host.getHostID(), NetworkPluginConstants.FIREWALLRULE, true, Alert2NetworkPeer.getPacketFilterID(databaseAlert, session), session);
            HostRecoMemDb.markComplete(alert2Host.getHostID(), session.getContext());
        }
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public boolean isLinkedToHosts() {
        return true;
    }

    @Override
    public boolean isRecommendationAlert() {
        return true;
    }

    @Override
    public Map<Integer, List<Integer>> getDetailedRecommendations(IAlertDataShared sharedAlertData, IAlertData alertData, TNSession session) throws SQLException {
        // Neither alert data argument affects the result; only the firewall-rule action constant
        // and the session do.
        return HostRecoMemQuery.getUnresolvedRecommendationsForAction(NetworkPluginConstants.FIREWALLRULE, true, session);
    }

    @Override
    public List<? extends IRecommendationsMode> getRules(IAlertDataShared sharedAlertData, IAlertData alertData) {
        // Returns null, not an empty list, so callers of getRules must handle a null result for
        // this alert type.
        return null;
    }

    @Override
    public List<? extends IRecommendationsModeOverride> getRuleOverrides(IAlertDataShared sharedAlertData, IAlertData alertData) {
        // Also null, matching getRules: this type supplies no override list.
        return null;
    }

    @Override
    public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
        // A new binder on each call, tied to the packet filter ID column of the alert's network
        // row.
        return new PacketBindIDOverrideSet();
    }
}
