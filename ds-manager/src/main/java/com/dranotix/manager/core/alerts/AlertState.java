package com.dranotix.manager.core.alerts;

import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Administrator;
import com.dranotix.manager.core.db.Alert2Host;
import com.dranotix.manager.core.db.Alert2HostGroup;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The open alerts a user sees: the alerts, and the hosts, host groups and administrators they are raised
 * for, limited to what the user's host filter shows. Each alert carries its configuration under the property
 * "alerttypes" and its visible hosts under "alert2hosts". With merging, the alerts of a type that binds its
 * alerts to objects are also listed together under the type's key.
 */
public class AlertState {

    public static final String PROPERTY_CONFIGURATION = "alerttypes";
    public static final String PROPERTY_ALERT_HOSTS = "alert2hosts";
    public static final String PROPERTY_ALERT_ADMINISTRATORS = "alert2administrators";

    private final List<Alert2> alerts;
    private final List<Alert2Host> alertHosts;
    private final List<Alert2HostGroup> alertHostGroups;
    private final List<Alert2Administrator> alertAdministrators;
    private final Map<String, List<IDatabaseAlert>> mergedAlerts = new HashMap<String, List<IDatabaseAlert>>();

    public AlertState(List<Alert2> alerts, List<Alert2Host> alertHosts, List<Alert2HostGroup> alertHostGroups,
            List<Alert2Administrator> alertAdministrators) {
        this.alerts = alerts;
        this.alertHosts = alertHosts;
        this.alertHostGroups = alertHostGroups;
        this.alertAdministrators = alertAdministrators;
    }

    public List<Alert2> getAlerts() {
        return alerts;
    }

    public List<Alert2Host> getAlertHosts() {
        return alertHosts;
    }

    public List<Alert2HostGroup> getAlertHostGroups() {
        return alertHostGroups;
    }

    public List<Alert2Administrator> getAlertAdministrators() {
        return alertAdministrators;
    }

    void addMergedAlert(String alertTypeKey, Alert2 alert) {
        mergedAlerts.computeIfAbsent(alertTypeKey, k -> new ArrayList<IDatabaseAlert>()).add(alert);
    }

    /**
     * The open alerts of a type, merged; empty when the state was built without merging.
     */
    public List<IDatabaseAlert> getMergedAlertsList(String alertTypeKey) {
        List<IDatabaseAlert> list = mergedAlerts.get(alertTypeKey);
        return list == null ? Collections.<IDatabaseAlert>emptyList() : list;
    }
}
