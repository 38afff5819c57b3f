package com.dranotix.manager.core.alerts;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Administrator;
import com.dranotix.manager.core.db.Alert2Host;
import com.dranotix.manager.core.db.Alert2HostPeer;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One line of an alert list: an alert, on one of its hosts when it is raised for hosts (or for one of its
 * administrators), with what the list shows of it.
 */
public class AlertItem {

    private final Alert2 alert;
    private final Alert2Host a2h;
    private final Alert2Administrator a2a;
    private final AbstractAlertType<?> abstractAlertType;
    private final AlertTypeConfiguration config;
    private final String alertType;
    private final String alertTarget;
    private final String alertSeverity;
    private final String alertTime;

    AlertItem(Alert2 alert, Alert2Host a2h, Alert2Administrator a2a, AbstractAlertType<?> abstractAlertType, AlertTypeConfiguration config,
            String alertTarget, ITimeZoneAndLocaleProvider session) {
        Locale locale = session.getLocale();
        this.alert = alert;
        this.a2h = a2h;
        this.a2a = a2a;
        this.abstractAlertType = abstractAlertType;
        this.config = config;
        this.alertTarget = alertTarget == null ? "" : alertTarget;
        this.alertType = new Resource(abstractAlertType.getNamespace(), "alertTypes." + abstractAlertType.getKey() + ".name").getString(locale);
        this.alertSeverity = new Resource(com.pelsavio.ds.platform.objects.CoreNamespace.CNS,
                getSeverity() == AbstractAlertType.Severity.CRITICAL.getValue() ? "all.alerts.critical" : "all.alerts.warning").getString(locale);
        this.alertTime = getAlertDate() == null ? "" : DateUtilities.getDatetime(session, getAlertDate());
    }

    /**
     * Items for the alerts: one for each host of an alert raised for hosts (the hosts the alert list holds
     * for it, else all its open hosts), one for each administrator of an alert raised for administrators,
     * one for any other alert. Alerts of types no longer registered are left out.
     */
    @SuppressWarnings("unchecked")
    public static List<AlertItem> convertList(List<Alert2> alerts, TNSession session) throws SQLException {
        List<AlertItem> items = new ArrayList<AlertItem>();
        Map<Integer, String> hostNames = new HashMap<Integer, String>();
        Map<Integer, String> administratorNames = new HashMap<Integer, String>();
        for (Alert2 alert : alerts) {
            AlertTypeConfiguration config = (AlertTypeConfiguration) alert.getProperty(AlertState.PROPERTY_CONFIGURATION);
            if (config == null && alert.getAlertTypeID() != null) {
                config = AlertTypeConfigurationPeer.retrieveByPK(alert.getAlertTypeID(), session);
            }
            AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(config);
            if (alertType == null) {
                continue;
            }
            if (alertType.isLinkedToHosts()) {
                List<Alert2Host> alertHosts = (List<Alert2Host>) alert.getProperty(AlertState.PROPERTY_ALERT_HOSTS);
                if (alertHosts == null) {
                    alertHosts = Alert2HostPeer.doSelect(new Criteria(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()))
                            .and(new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL)), session);
                }
                for (Alert2Host alertHost : alertHosts) {
                    items.add(new AlertItem(alert, alertHost, null, alertType, config, getHostName(alertHost.getHostID(), hostNames, session), session));
                }
            } else if (alertType.isLinkedToAdministrators() && alert.getProperty(AlertState.PROPERTY_ALERT_ADMINISTRATORS) != null) {
                for (Alert2Administrator alertAdministrator : (List<Alert2Administrator>) alert.getProperty(AlertState.PROPERTY_ALERT_ADMINISTRATORS)) {
                    items.add(new AlertItem(alert, null, alertAdministrator, alertType, config,
                            getAdministratorName(alertAdministrator.getAdministratorID(), administratorNames, session), session));
                }
            } else {
                items.add(new AlertItem(alert, null, null, alertType, config, alert.getSummaryDetail(), session));
            }
        }
        return items;
    }

    private static String getHostName(Integer hostID, Map<Integer, String> cache, TNSession session) {
        return cache.computeIfAbsent(hostID, id -> {
            try {
                Host host = HostPeer.retrieveByPK(id, session);
                return host.getDisplayNameOrName();
            } catch (SQLException ex) {
                return String.valueOf(id);
            }
        });
    }

    private static String getAdministratorName(Integer administratorID, Map<Integer, String> cache, TNSession session) {
        return cache.computeIfAbsent(administratorID, id -> {
            try {
                Administrator administrator = AdministratorPeer.retrieveByPK(id, session);
                return administrator.getUsername();
            } catch (SQLException ex) {
                return String.valueOf(id);
            }
        });
    }

    /**
     * Unique among the items of a list: the alert host's ID for an item of a host, the negated alert
     * administrator's ID for one of an administrator, else the alert's ID offset below those.
     */
    public Integer getID() {
        if (a2h != null) {
            return a2h.getAlertHost2ID();
        }
        if (a2a != null) {
            return Integer.valueOf(-a2a.getAlertAdministrator2ID().intValue());
        }
        return Integer.valueOf(Integer.MIN_VALUE / 2 + alert.getAlert2ID().intValue());
    }

    public Integer getAlertID() {
        return alert.getAlert2ID();
    }

    public Alert2 getAlert() {
        return alert;
    }

    public Alert2Host getA2H() {
        return a2h;
    }

    public Alert2Administrator getA2A() {
        return a2a;
    }

    public AbstractAlertType<?> getAbstractAlertType() {
        return abstractAlertType;
    }

    public AlertTypeConfiguration getConfiguration() {
        return config;
    }

    public boolean getDismissable() {
        return abstractAlertType.isDismissible();
    }

    public boolean getLinkedToHost() {
        return abstractAlertType.isLinkedToHosts();
    }

    public boolean getLinkedToHostGroup() {
        return abstractAlertType.isLinkedToHostGroups();
    }

    public boolean getLinkedToAdministrator() {
        return abstractAlertType.isLinkedToAdministrators();
    }

    public boolean getLinkedToModule() {
        return abstractAlertType.isLinkedToModules();
    }

    /**
     * The value of the alert's severity (AbstractAlertType.Severity).
     */
    public int getSeverity() {
        return AlertUtilities.getSeverity(config).getValue();
    }

    public String getAlertSeverity() {
        return alertSeverity;
    }

    public String getIcon() {
        return (getSeverity() == AbstractAlertType.Severity.CRITICAL.getValue() ? PlatformAssetPaths.ICON_ALERT_CRITICAL
                : PlatformAssetPaths.ICON_ALERT_WARNING).getEffectivePath();
    }

    /**
     * When the alert was raised on this item's host, else when it was raised.
     */
    public Date getAlertDate() {
        if (a2h != null && a2h.getTimeRaised() != null) {
            return a2h.getTimeRaised();
        }
        return alert.getTimeRaised();
    }

    /**
     * When the alert was raised on this item's host, else when it was raised, as the list shows it.
     */
    public String getAlertTime() {
        return alertTime;
    }

    public String getAlertType() {
        return alertType;
    }

    public String getAlertTarget() {
        return alertTarget;
    }

    public String getAlertDetail() {
        return alert.getSummaryDetail() == null ? "" : alert.getSummaryDetail();
    }

    /**
     * The host of the item, as text for the page's scripts; "null" for none.
     */
    public String getHostID() {
        return a2h == null ? "null" : String.valueOf(a2h.getHostID());
    }

    public String getAdministratorID() {
        return a2a == null ? "null" : String.valueOf(a2a.getAdministratorID());
    }
}
