package com.pelsavio.ds.platform.objects.alerts;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * How the alert run decides, for one alert type, which alerts are current and what dismissing
 * one does. Alert types plug their own logic into it with extension points
 * ({@link AbstractAlertType#setExtensionPoints(IAlertProcessingAlgorithm)}).
 */
public interface IAlertProcessingAlgorithm {

    void setIsCurrentExtensionPoint(IsCurrentExtensionPoint<?> extensionPoint);

    IsCurrentExtensionPoint<?> getIsCurrentExtensionPoint();

    void setDismissForAlertHostsExtensionPoint(DismissForAlertHostsExtensionPoint extensionPoint);

    DismissForAlertHostsExtensionPoint getDismissForAlertHostsExtensionPoint();

    /**
     * Decides whether the alert of a bind ID is current.
     *
     * @param <T> the bind ID type of the alert type
     */
    public interface IsCurrentExtensionPoint<T> {
        IsCurrentReturnData isCurrent(T bindID, IAlertDataShared sharedData, IAlertData moduleData,
                        IsStoredReturnData isStoredReturnData, TNSession connection) throws Exception;
    }

    /**
     * Called when an alert is dismissed for one of its hosts, to clear what made it current for
     * that host.
     */
    public interface DismissForAlertHostsExtensionPoint {
        void dismissForAlertHosts(IAlert2Host alertHost, IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alertHosts,
                        boolean updateAlertsWhenDone, TNSession connection) throws SQLException;
    }

    /**
     * Whether the alert is current, and for which hosts.
     */
    public static class IsCurrentReturnData {
        public boolean isAlertCurrent = false;
        public Set<Integer> currentHostIDs = new HashSet<>();
    }

    /**
     * Whether the alert is stored (raised earlier), and for which hosts.
     */
    public static class IsStoredReturnData {
        public boolean isAlertStored = false;
        public IDatabaseAlert storedAlert = null;
        public Set<Integer> storedHostIDs = new HashSet<>();
    }
}
