/*
 * Reconciles the open alerts stored for one alert type configuration with the current state and
 * counts what it raised, resolved and changed. process loads the open Alert2 rows. It resolves
 * them all when the configuration turns alerts off; otherwise it keys them by bind ID and resolves
 * duplicates. For each bind ID, from the current data and from the stored alerts, it asks the
 * is-current extension point, or isCurrentFromActiveHostErrors, whether the alert holds, then
 * raises, resolves or updates hosts. These steps write Alert2 and Alert2Host rows and call
 * Notifications as the configuration's notify flags allow. dismissForAlertHosts is a separate
 * entry point that ends the causes for chosen hosts.
 */
package com.dranotix.manager.core.alerts.alerttypes;

import com.dranotix.manager.core.alerts.Notifications;
import com.dranotix.manager.core.alerts.alerttypes.dataproviders.AlertDataFactoryCore;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Host;
import com.dranotix.manager.core.db.Alert2HostPeer;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings the stored alerts of one alert type in line with what is true now. For each bind ID (or the one
 * alert of a type without bind IDs) the type's is-current extension point says whether the alert holds and
 * for which hosts; without one, the alert holds on the hosts that have an open active host error of a type
 * mapped to the alert type. A new alert is stored and notified, a stored one that no longer holds is
 * resolved, and the hosts of one that still holds are brought up to date.
 */
public class AlertProcessingAlgorithm implements IAlertProcessingAlgorithm {

    protected static final Log log = LogFactory.getLog(AlertProcessingAlgorithm.class);

    /**
     * ResolvedBy of an alert the manager resolved itself.
     */
    public static final Integer RESOLVED_BY_SYSTEM = Integer.valueOf(0);

    /**
     * When null, process falls back to isCurrentFromActiveHostErrors, which does not use the bind
     * ID.
     */
    private IsCurrentExtensionPoint<?> isCurrentExtensionPoint;
    /**
     * When null, dismissForAlertHosts closes the mapped active host errors of each host instead.
     */
    private DismissForAlertHostsExtensionPoint dismissForAlertHostsExtensionPoint;

    public void setIsCurrentExtensionPoint(IsCurrentExtensionPoint<?> extensionPoint) {
        this.isCurrentExtensionPoint = extensionPoint;
    }

    public IsCurrentExtensionPoint<?> getIsCurrentExtensionPoint() {
        return isCurrentExtensionPoint;
    }

    public void setDismissForAlertHostsExtensionPoint(DismissForAlertHostsExtensionPoint extensionPoint) {
        this.dismissForAlertHostsExtensionPoint = extensionPoint;
    }

    public DismissForAlertHostsExtensionPoint getDismissForAlertHostsExtensionPoint() {
        return dismissForAlertHostsExtensionPoint;
    }

    /**
     * What a run of the algorithm changed.
     */
    public static class Changes {
        public int raised;
        public int resolved;
        /**
         * Counts alerts that are still open and whose host set updateHosts changed in this run.
         */
        public int changed;

        public boolean any() {
            return raised + resolved + changed > 0;
        }
    }

    /**
     * Processes one alert type.
     *
     * @param moduleData - what the data factory of the type's namespace loaded; null when it has none
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Changes process(AbstractAlertType alertType, AlertTypeConfiguration config, IAlertDataShared sharedData, IAlertData moduleData,
            TNSession session) throws Exception {
        Changes changes = new Changes();
        // Only open alerts of this configuration, those with no resolution time, are loaded;
        // resolved ones never take part.
        List<Alert2> stored = Alert2Peer.doSelect(new Criteria(new Where(Alert2.ALERTTYPEID, config.getAlertTypeConfigurationID()))
                .and(new Where(Alert2.TIMERESOLVED, Where.IS_NULL)), session);

        // With alerts turned off, every open alert is resolved, with an end notice when notifyEnd
        // is set, and nothing else is checked.
        if (!config.getAlertOn()) {
            for (Alert2 alert : stored) {
                resolve(alertType, config, alert, session);
                changes.resolved++;
            }
            return changes;
        }

        // Without a bind ID set every stored alert gets the key null, so the type keeps at most
        // one open alert.
        IBindIDOverrideSet bindIDOverrideSet = alertType.getBindIDOverrideSet();
        Map<Object, Alert2> storedByBindID = new HashMap<Object, Alert2>();
        for (Alert2 alert : stored) {
            Object bindID = bindIDOverrideSet == null ? null : bindIDOverrideSet.getBindID(alert, session);
            // The first alert in query order keeps the key; two open alerts both bound to ID 7
            // leave the first open and resolve the second, which is not counted in changes.
            if (storedByBindID.containsKey(bindID)) {
                // a duplicate of an alert already open
                resolve(alertType, config, alert, session);
                continue;
            }
            storedByBindID.put(bindID, alert);
        }

        // Insertion-ordered and free of duplicates, so each bind ID is checked once, the current
        // ones first and then the stored ones not among them.
        Set<Object> bindIDs = new LinkedHashSet<Object>();
        if (bindIDOverrideSet == null) {
            bindIDs.add(null);
        } else {
            Set<?> current = bindIDOverrideSet.getBindIDs(sharedData, moduleData);
            // A null result from getBindIDs is treated as no current bind IDs, so only the stored
            // ones are checked.
            if (current != null) {
                bindIDs.addAll(current);
            }
            // alerts whose bound object is gone are checked too, so they get resolved
            bindIDs.addAll(storedByBindID.keySet());
        }

        for (Object bindID : bindIDs) {
            Alert2 alert = storedByBindID.get(bindID);
            // The stored state, including the hosts whose link is still open, goes to the
            // extension point so it can compare against it.
            IsStoredReturnData isStored = new IsStoredReturnData();
            if (alert != null) {
                isStored.isAlertStored = true;
                isStored.storedAlert = alert;
                isStored.storedHostIDs.addAll(getOpenHostIDs(alert, session));
            }
            IsCurrentReturnData isCurrent;
            if (isCurrentExtensionPoint != null) {
                // The raw cast lets the wildcard-typed extension point be called with an Object
                // bind ID.
                isCurrent = ((IsCurrentExtensionPoint) isCurrentExtensionPoint).isCurrent(bindID, sharedData, moduleData, isStored, session);
            } else {
                // This path does not take the bind ID, so for a type with bind IDs every bind ID
                // is judged from the same inputs.
                isCurrent = isCurrentFromActiveHostErrors(alertType, moduleData, session);
            }
            // Alert-always forces the alert to hold only when the type allows it; the host IDs
            // computed above are kept.
            if (config.getAlertAlways() && alertType.canBeAlertAlways()) {
                isCurrent.isAlertCurrent = true;
            }

            // Holds and not stored raises; stored and no longer holding resolves; stored and
            // holding updates hosts, but only for host-linked types; every other case changes
            // nothing.
            if (isCurrent.isAlertCurrent && alert == null) {
                raise(alertType, config, bindIDOverrideSet, bindID, isCurrent.currentHostIDs, session);
                changes.raised++;
            } else if (!isCurrent.isAlertCurrent && alert != null) {
                resolve(alertType, config, alert, session);
                changes.resolved++;
            } else if (alert != null && alertType.isLinkedToHosts()) {
                // A change notice goes out only when the host set really changed and notifyChange
                // is set.
                if (updateHosts(alert, isStored.storedHostIDs, isCurrent.currentHostIDs, session)) {
                    changes.changed++;
                    if (config.getNotifyChange()) {
                        Notifications.notifyAlert(Notifications.AlertEvent.CHANGED, alertType, alert, session);
                    }
                }
            }
        }
        return changes;
    }

    /**
     * The alert holds on the hosts with an open active host error of a type mapped to the alert type.
     */
    static IsCurrentReturnData isCurrentFromActiveHostErrors(AbstractAlertType<?> alertType, IAlertData moduleData, TNSession session) throws SQLException {
        // Starts from a fresh result; with no error types mapped to the alert type it is returned
        // as its constructor built it.
        IsCurrentReturnData data = new IsCurrentReturnData();
        List<ActiveHostErrorType> errorTypes = AllAlertTypes.getActiveHostErrorsForAlertTypeStatic(alertType);
        if (errorTypes.isEmpty()) {
            return data;
        }
        // When the core data factory already loaded the hosts for each error code, those are used
        // and no query runs.
        if (moduleData instanceof AlertDataFactoryCore.AlertDataCore) {
            for (ActiveHostErrorType errorType : errorTypes) {
                data.currentHostIDs.addAll(((AlertDataFactoryCore.AlertDataCore) moduleData).getHostIDsWithError(errorType.getTypeCode()));
            }
            data.isAlertCurrent = !data.currentHostIDs.isEmpty();
            return data;
        }
        // Otherwise all open errors of the mapped codes are fetched in one IN query; mapped codes
        // 3 and 5 give the array {3, 5}.
        Integer[] codes = new Integer[errorTypes.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = Integer.valueOf(errorTypes.get(i).getTypeCode());
        }
        List<ActiveHostError> errors = ActiveHostErrorPeer.doSelect(new Criteria(new Where(ActiveHostError.ERRORTYPE, Where.IN, Types.INTEGER, codes))
                .and(new Where(ActiveHostError.ENDTIME, Where.IS_NULL)), session);
        // Host IDs are remapped before they are read into the result.
        ActiveHostErrorPeer.remapHostIDs(errors, session);
        for (ActiveHostError error : errors) {
            data.currentHostIDs.add(error.getHostID());
        }
        // The alert holds exactly when at least one host has such an error; a host with several
        // errors appears once in the set.
        data.isAlertCurrent = !data.currentHostIDs.isEmpty();
        return data;
    }

    static Set<Integer> getOpenHostIDs(Alert2 alert, TNSession session) throws SQLException {
        // A set, so a host with more than one open link row appears once.
        Set<Integer> hostIDs = new HashSet<Integer>();
        for (Alert2Host alertHost : getOpenAlertHosts(alert, session)) {
            hostIDs.add(alertHost.getHostID());
        }
        return hostIDs;
    }

    static List<Alert2Host> getOpenAlertHosts(Alert2 alert, TNSession session) throws SQLException {
        return Alert2HostPeer.doSelect(new Criteria(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()))
                .and(new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL)), session);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void raise(AbstractAlertType alertType, AlertTypeConfiguration config, IBindIDOverrideSet bindIDOverrideSet, Object bindID,
            Set<Integer> hostIDs, TNSession session) throws SQLException {
        // One timestamp is shared by the alert's raised and changed times and by every host link
        // added here.
        Date now = new Date();
        Alert2 alert = new Alert2();
        alert.setAlertTypeID(config.getAlertTypeConfigurationID());
        alert.setTimeRaised(now);
        alert.setTimeChanged(now);
        // Saved before the bind ID is set so the row has its ID, which the host links below take
        // through getAlert2ID.
        alert.save(session);
        // With a null bind ID no binding or summary detail is written, and the second save is
        // skipped.
        if (bindIDOverrideSet != null && bindID != null) {
            bindIDOverrideSet.setBindID(alert, bindID, session);
            alert.setSummaryDetail(bindIDOverrideSet.getBindIDTargetName(alert, session));
            alert.save(session);
        }
        // Host links are made from the current host IDs only for host-linked types; other types
        // store none.
        if (alertType.isLinkedToHosts()) {
            for (Integer hostID : hostIDs) {
                addHost(alert, hostID, now, session);
            }
        }
        // The start notice goes out after the alert and its hosts are saved.
        if (config.getNotifyStart()) {
            Notifications.notifyAlert(Notifications.AlertEvent.STARTED, alertType, alert, session);
        }
    }

    private static void addHost(Alert2 alert, Integer hostID, Date now, TNSession session) throws SQLException {
        Alert2Host alertHost = new Alert2Host();
        alertHost.setAlert2ID(alert.getAlert2ID());
        alertHost.setHostID(hostID);
        alertHost.setTimeRaised(now);
        alertHost.save(session);
    }

    /**
     * Resolves an alert and its hosts.
     */
    static void resolve(AbstractAlertType<?> alertType, AlertTypeConfiguration config, Alert2 alert, TNSession session) throws SQLException {
        // A null configuration resolves without any end notice.
        resolve(alert, RESOLVED_BY_SYSTEM, session);
        if (config != null && config.getNotifyEnd()) {
            Notifications.notifyAlert(Notifications.AlertEvent.ENDED, alertType, alert, session);
        }
    }

    /**
     * The alert and its host links get the same time and resolver; hosts already resolved keep
     * their earlier values because only rows with a null TIMERESOLVED are updated.
     */
    static void resolve(Alert2 alert, Integer resolvedBy, TNSession session) throws SQLException {
        Date now = new Date();
        alert.setTimeResolved(now);
        alert.setResolvedBy(resolvedBy);
        alert.save(session);
        Values values = new Values();
        values.add(Alert2Host.TIMERESOLVED, Types.TIMESTAMP, now);
        values.add(Alert2Host.RESOLVEDBY, Types.INTEGER, resolvedBy);
        Alert2HostPeer.doUpdate(values, new Where(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()), Where.AND,
                new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL)), session);
    }

    /**
     * Adds the hosts the alert now holds on and resolves those it no longer does.
     *
     * @return true when the hosts changed
     */
    static boolean updateHosts(Alert2 alert, Set<Integer> storedHostIDs, Set<Integer> currentHostIDs, TNSession session) throws SQLException {
        // With stored {1, 2} and current {2, 3}, host 3 gets a new link, host 1's open link is
        // resolved, host 2 is left alone, and true is returned.
        Date now = new Date();
        boolean changed = false;
        for (Integer hostID : currentHostIDs) {
            if (!storedHostIDs.contains(hostID)) {
                addHost(alert, hostID, now, session);
                changed = true;
            }
        }
        // Copied so removeAll does not alter the caller's stored set.
        List<Integer> gone = new ArrayList<Integer>(storedHostIDs);
        gone.removeAll(currentHostIDs);
        for (Integer hostID : gone) {
            Values values = new Values();
            values.add(Alert2Host.TIMERESOLVED, Types.TIMESTAMP, now);
            values.add(Alert2Host.RESOLVEDBY, Types.INTEGER, RESOLVED_BY_SYSTEM);
            Alert2HostPeer.doUpdate(values, new Where(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()), Where.AND,
                    new Where(new Where(Alert2Host.HOSTID, hostID), Where.AND, new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL))), session);
            changed = true;
        }
        // TimeChanged moves, and the alert is saved, only when some host was added or resolved.
        if (changed) {
            alert.setTimeChanged(now);
            alert.save(session);
        }
        return changed;
    }

    /**
     * Dismisses the alert for some of its hosts: the type's extension point clears what raised it, or, for a
     * type raised by active host errors, those errors are closed.
     */
    public void dismissForAlertHosts(AbstractAlertType<?> alertType, IDatabaseAlert alert, List<? extends IAlert2Host> alertHosts,
            boolean updateAlertsWhenDone, TNSession session) throws SQLException {
        // The extension point is called once per host, each time with the full host list and the
        // update flag passed through.
        for (IAlert2Host alertHost : alertHosts) {
            if (dismissForAlertHostsExtensionPoint != null) {
                dismissForAlertHostsExtensionPoint.dismissForAlertHosts(alertHost, alert, alertHosts, updateAlertsWhenDone, session);
            } else {
                // Without an extension point only the host's mapped active host errors are closed;
                // updateAlertsWhenDone is not used on this path.
                closeActiveHostErrors(alertType, alertHost.getHostID(), session);
            }
        }
    }

    static void closeActiveHostErrors(AbstractAlertType<?> alertType, Integer hostID, TNSession session) throws SQLException {
        // An alert type with no mapped error types closes nothing.
        List<ActiveHostErrorType> errorTypes = AllAlertTypes.getActiveHostErrorsForAlertTypeStatic(alertType);
        for (ActiveHostErrorType errorType : errorTypes) {
            for (ActiveHostError error : ActiveHostErrorPeer.getCurrentActiveHostErrorsForErrorType(hostID, errorType.getTypeCode(), session)) {
                // Each open error of a mapped type on the host gets its end time set to now and is
                // saved one at a time.
                error.setEndTime(new Date());
                error.save(session);
            }
        }
    }
}
