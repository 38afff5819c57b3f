/*
 * Defines an alert type, built on the DPI alert type, for application-type host recommendations.
 * It is linked to hosts and host recommendations, dismissible, of warning severity and off by
 * default. Recommendation details come from HostRecoMemQuery's unresolved entries for the
 * application-type action. Rules and overrides are read from the alert data's connection types,
 * and that data must be an AlertDataNetwork. setExtensionPoints installs a dismissal hook that
 * resolves the host's recommendation for the alert's connection type. Bind IDs are connection type
 * IDs, handled by ConnectionTypeBindIDOverrideSet.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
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

public class AlertTypeRecommendationApplicationType extends AlertTypeDPI {

    // On dismissal, resolves the host's application type recommendation and marks it complete
    static protected class RecommendationApplicationTypeExtensionPoints implements IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {
        @Override
        public void dismissForAlertHosts(IAlert2Host alert2Host, IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alert2Hosts, boolean updateAlertsWhenDone, TNSession session) throws SQLException {
            // The connection type ID comes from the alert's network row, so the host
            // recommendation resolved is the one tied to this alert's connection type. The host is
            // marked complete only after that resolution call returns without an SQLException.
            HostRecoMemQuery.resolveHostRecommendation(alert2Host.getHostID(), NetworkPluginConstants.APPLICATIONTYPE, true, Alert2NetworkPeer.getConnectionTypeID(databaseAlert, session), session);
            HostRecoMemDb.markComplete(alert2Host.getHostID(), session.getContext());
        }
    }

    @Override
    public String getKey() {
        return "all.alertTypes.recommendationApplicationType";
    }

    @Override
    public boolean isLinkedToHostRecommendations() {
        return true;
    }

    @Override
    public boolean defaultToOn() {
        // New deployments see this alert type disabled until it is switched on.
        return false;
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm algorithm) {
        // The hook holds no state, so a fresh instance per algorithm is enough; it replaces any
        // dismissal hook set on the algorithm before.
        IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint extensionPoint = new RecommendationApplicationTypeExtensionPoints();
        algorithm.setDismissForAlertHostsExtensionPoint(extensionPoint);
    }

    @Override
    public boolean isRecommendationAlert() {
        return true;
    }

    @Override
    public Map<Integer, List<Integer>> getDetailedRecommendations(IAlertDataShared sharedAlertData, IAlertData alertData, TNSession session) throws SQLException {
        // Both alert data arguments are unused: the result depends only on the application-type
        // action constant and the session.
        return HostRecoMemQuery.getUnresolvedRecommendationsForAction(NetworkPluginConstants.APPLICATIONTYPE, true, session);
    }

    @Override
    public List<? extends IRecommendationsMode> getRules(IAlertDataShared sharedAlertData, IAlertData alertData) {
        // The cast throws ClassCastException if the alert data is not an AlertDataNetwork, so this
        // type must only receive network alert data.
        return ((AlertDataNetwork) alertData).getConnectionTypes();
    }

    @Override
    public List<? extends IRecommendationsModeOverride> getRuleOverrides(IAlertDataShared sharedAlertData, IAlertData alertData) {
        return ((AlertDataNetwork) alertData).getConnectionTypeOverrides();
    }

    @Override
    public AbstractAlertType.Severity getSeverity() {
        return AbstractAlertType.Severity.WARNING;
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
    public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
        // Returns a new binder on each call; the binder reads and writes the connection type ID
        // column of the alert's network row.
        return new ConnectionTypeBindIDOverrideSet();
    }
}
