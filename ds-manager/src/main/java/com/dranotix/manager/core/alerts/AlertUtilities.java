/*
 * Reads the open alerts a user may see, counts them, and resolves alerts or some of their hosts.
 * getAlertState is the core read. It loads unresolved alerts, their unresolved host rows narrowed
 * by a host filter, and every type configuration. It then keeps only alerts with a registered type
 * that either have a visible host row or are non-host alerts the caller asked for. The summary and
 * per-role count build on that state, while the history summary applies the same keep rule over a
 * time window. Dismissal lets the type's processing algorithm clear what raised the alert, then
 * stamps resolution time and resolver, and can ask Alerts to reprocess the tenant.
 */
package com.dranotix.manager.core.alerts;

import com.dranotix.manager.core.alerts.alerttypes.AlertProcessingAlgorithm;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Administrator;
import com.dranotix.manager.core.db.Alert2AdministratorPeer;
import com.dranotix.manager.core.db.Alert2Host;
import com.dranotix.manager.core.db.Alert2HostGroup;
import com.dranotix.manager.core.db.Alert2HostGroupPeer;
import com.dranotix.manager.core.db.Alert2HostPeer;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reading and dismissing alerts, for the screens, widgets and the API.
 */
public class AlertUtilities {

    /**
     * The severity of the alerts of a configuration.
     */
    public static AbstractAlertType.Severity getSeverity(AlertTypeConfiguration config) {
        // A null configuration, or any stored severity other than the critical code, is reported
        // as a warning, so callers reading an unset property still get a result.
        return config != null && config.getSeverity() == AlertTypeConfiguration.SEVERITY_CRITICAL ? AbstractAlertType.Severity.CRITICAL
                : AbstractAlertType.Severity.WARNING;
    }

    /**
     * Creates the configuration of an alert type in the context's tenant, unless it has one.
     */
    public static AlertTypeConfiguration installAlertType(AbstractAlertType<?> alertType, Namespace namespace, ILimitedContext context) throws SQLException {
        // The connection lives only for the lookup and save, and try-with-resources closes it even
        // when either throws.
        try (TNConnection connection = context.beginConnection()) {
            return installAlertType(alertType, namespace, connection);
        }
    }

    public static AlertTypeConfiguration installAlertType(AbstractAlertType<?> alertType, Namespace namespace, TNSession session) throws SQLException {
        // Matching is by namespace string and resource key; if any rows match, the first is
        // returned as stored, so a second call finds the row the first saved and a user's edited
        // settings are not reset.
        List<AlertTypeConfiguration> existing = AlertTypeConfigurationPeer.doSelect(new Criteria(new Where(AlertTypeConfiguration.NAMESPACE,
                namespace.toString())).and(new Where(AlertTypeConfiguration.RESOURCEKEY, alertType.getKey())), session);
        if (!existing.isEmpty()) {
            return existing.get(0);
        }
        AlertTypeConfiguration config = new AlertTypeConfiguration();
        config.setNamespace(namespace.toString());
        config.setResourceKey(alertType.getKey());
        config.setAlertOn(alertType.defaultToOn());
        // Maps the type's severity enum onto the stored code: CRITICAL to the critical code, every
        // other value to the warning code.
        config.setSeverity(alertType.getSeverity() == AbstractAlertType.Severity.CRITICAL ? AlertTypeConfiguration.SEVERITY_CRITICAL
                : AlertTypeConfiguration.SEVERITY_WARNING);
        // New configurations start with start, end and change notifications on and alert-always
        // off; on/off comes from the type's default.
        config.setNotifyStart(true);
        config.setNotifyEnd(true);
        config.setNotifyChange(true);
        config.setAlertAlways(false);
        config.save(session);
        return config;
    }

    /**
     * The open alerts visible through the host filter.
     *
     * @param includeNonHost - whether the alerts that are not raised for hosts are included
     * @param alertTypeID - only the alerts of this configuration; null for all
     * @param sortBySeverity - critical alerts first (then newest first); otherwise newest first
     * @param merge - also list the alerts of each type together
     */
    public static AlertState getAlertState(HostFilter hostFilter, boolean includeNonHost, Integer alertTypeID, boolean sortBySeverity, boolean merge,
            Locale locale, TNSession session) throws SQLException {
        // Delegates with no preloaded host groups or security profiles, so the host filter uses
        // its session-based form.
        return getAlertState(hostFilter, null, null, includeNonHost, alertTypeID, sortBySeverity, merge, session);
    }

    /**
     * When host groups are given, they and the security profiles go to the host filter instead of
     * being read through the session; both are ignored when the filter is null.
     */
    static AlertState getAlertState(HostFilter hostFilter, List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles, boolean includeNonHost,
            Integer alertTypeID, boolean sortBySeverity, boolean merge, TNSession session) throws SQLException {
        // Only unresolved alerts are read, so resolved alerts never enter the state.
        Criteria alertCriteria = new Criteria(new Where(Alert2.TIMERESOLVED, Where.IS_NULL));
        if (alertTypeID != null) {
            alertCriteria.and(new Where(Alert2.ALERTTYPEID, alertTypeID));
        }
        List<Alert2> openAlerts = Alert2Peer.doSelect(alertCriteria, session);

        // Host rows are filtered on their own; whether a host-linked alert is visible is decided
        // below by whether any of its unresolved host rows passed this filter.
        Criteria hostCriteria = new Criteria(new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL));
        if (hostFilter != null) {
            if (hostGroups != null) {
                hostFilter.appendToCriteria(hostCriteria, Alert2Host.TABLE_NAME, Alert2Host.HOSTID, hostGroups, securityProfiles);
            } else {
                hostFilter.appendToCriteria(hostCriteria, Alert2Host.TABLE_NAME, Alert2Host.HOSTID, session);
            }
        }
        // Groups the visible host rows by alert ID for one lookup per alert; e.g. rows for alert 7
        // on hosts 1 and 2 become 7 mapped to both rows.
        Map<Integer, List<Alert2Host>> hostsByAlert = new HashMap<Integer, List<Alert2Host>>();
        for (Alert2Host alertHost : Alert2HostPeer.doSelect(hostCriteria, session)) {
            hostsByAlert.computeIfAbsent(alertHost.getAlert2ID(), k -> new ArrayList<Alert2Host>()).add(alertHost);
        }
        // All configurations are loaded once and keyed by ID, so the loop, the sort and the merge
        // look them up without further queries.
        Map<Integer, AlertTypeConfiguration> configs = new HashMap<Integer, AlertTypeConfiguration>();
        for (AlertTypeConfiguration config : AlertTypeConfigurationPeer.doSelect(new Criteria(), session)) {
            configs.put(config.getAlertTypeConfigurationID(), config);
        }

        List<Alert2> alerts = new ArrayList<Alert2>();
        List<Alert2Host> alertHosts = new ArrayList<Alert2Host>();
        Set<Integer> alertIDs = new HashSet<Integer>();
        for (Alert2 alert : openAlerts) {
            AlertTypeConfiguration config = configs.get(alert.getAlertTypeID());
            // An alert for which no registered type is found is dropped from the state.
            AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(config);
            if (alertType == null) {
                continue;
            }
            // The configuration is attached before the visibility checks, so an alert skipped
            // below may still carry it; the summary and count methods read severity back through
            // this property.
            alert.setProperty(AlertState.PROPERTY_CONFIGURATION, config);
            // Host-linked alerts are kept only with at least one visible unresolved host row, and
            // only those rows are attached; e.g. an alert on hosts 1 and 2 with only host 2
            // visible keeps just host 2's row. Other alerts are kept only when includeNonHost is
            // true.
            if (alertType.isLinkedToHosts()) {
                List<Alert2Host> visible = hostsByAlert.get(alert.getAlert2ID());
                if (visible == null || visible.isEmpty()) {
                    continue;
                }
                alert.setProperty(AlertState.PROPERTY_ALERT_HOSTS, visible);
                // The state's host list is the union of visible host rows of kept alerts only.
                alertHosts.addAll(visible);
            } else if (!includeNonHost) {
                continue;
            }
            alerts.add(alert);
            // The kept IDs drive the host group and administrator queries below.
            alertIDs.add(alert.getAlert2ID());
        }

        // The arguments are reversed to get newest first; since compareDates puts a null before
        // any date, alerts with no raise time end up last.
        Comparator<Alert2> newestFirst = (a, b) -> compareDates(b.getTimeRaised(), a.getTimeRaised());
        if (sortBySeverity) {
            Collections.sort(alerts, (a, b) -> {
                // Arguments are swapped so the higher severity value sorts first; equal severities
                // fall back to newest first.
                int c = Integer.compare(getSeverity(configs.get(b.getAlertTypeID())).getValue(), getSeverity(configs.get(a.getAlertTypeID())).getValue());
                return c != 0 ? c : newestFirst.compare(a, b);
            });
        } else {
            Collections.sort(alerts, newestFirst);
        }

        List<Alert2HostGroup> alertHostGroups = new ArrayList<Alert2HostGroup>();
        List<Alert2Administrator> alertAdministrators = new ArrayList<Alert2Administrator>();
        // Skipped when nothing is kept, so no IN condition is built from an empty ID array and
        // both lists stay empty.
        if (!alertIDs.isEmpty()) {
            Integer[] ids = alertIDs.toArray(new Integer[0]);
            // Host group rows are limited to the kept alerts and to those still unresolved.
            alertHostGroups = Alert2HostGroupPeer.doSelect(new Criteria(new Where(Alert2HostGroup.ALERT2ID, Where.IN, Types.INTEGER, ids))
                    .and(new Where(Alert2HostGroup.TIMERESOLVED, Where.IS_NULL)), session);
            // Administrator rows are read for the kept alerts with no resolution condition.
            alertAdministrators = Alert2AdministratorPeer.doSelect(new Criteria(new Where(Alert2Administrator.ALERT2ID, Where.IN, Types.INTEGER, ids)), session);
            Map<Integer, List<Alert2Administrator>> administratorsByAlert = new HashMap<Integer, List<Alert2Administrator>>();
            for (Alert2Administrator alertAdministrator : alertAdministrators) {
                administratorsByAlert.computeIfAbsent(alertAdministrator.getAlert2ID(), k -> new ArrayList<Alert2Administrator>()).add(alertAdministrator);
            }
            // Only alerts with at least one administrator row get the property; for the rest it
            // stays unset rather than holding an empty list.
            for (Alert2 alert : alerts) {
                if (administratorsByAlert.containsKey(alert.getAlert2ID())) {
                    alert.setProperty(AlertState.PROPERTY_ALERT_ADMINISTRATORS, administratorsByAlert.get(alert.getAlert2ID()));
                }
            }
        }

        AlertState state = new AlertState(alerts, alertHosts, alertHostGroups, alertAdministrators);
        // Merged lists are filled by walking the already sorted alerts, so each list under a
        // resource key keeps the main list's order.
        if (merge) {
            for (Alert2 alert : alerts) {
                AlertTypeConfiguration config = configs.get(alert.getAlertTypeID());
                state.addMergedAlert(config.getResourceKey(), alert);
            }
        }
        return state;
    }

    /**
     * Null-tolerant comparison: two nulls are equal and a null sorts before any date.
     */
    private static int compareDates(Date a, Date b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * The newest open alerts (at most the number given) and how many open alerts there are of each
     * severity.
     */
    public static AlertStateSummary buildAlertStateSummary(int numberOfAlerts, HostFilter hostFilter, boolean includeNonHost, Locale locale,
            TNSession session) throws SQLException {
        // Asks for every visible alert of every type, sorted by severity then age and unmerged, so
        // the counts cover the whole state and the first entries are the ones shown.
        AlertState state = getAlertState(hostFilter, includeNonHost, null, true, false, locale, session);
        int critical = 0;
        int warning = 0;
        // Anything not critical counts as a warning, so the two counts add up to the number of
        // visible alerts.
        for (Alert2 alert : state.getAlerts()) {
            if (getSeverity((AlertTypeConfiguration) alert.getProperty(AlertState.PROPERTY_CONFIGURATION)) == AbstractAlertType.Severity.CRITICAL) {
                critical++;
            } else {
                warning++;
            }
        }
        // Clamped to the list size; e.g. 5 requested with 3 open gives all 3, and a negative
        // number makes subList throw. The sublist is copied so the summary does not hold a view
        // into the state's list.
        List<Alert2> top = state.getAlerts().subList(0, Math.min(numberOfAlerts, state.getAlerts().size()));
        return new AlertStateSummary(new ArrayList<Alert2>(top), critical, warning);
    }

    /**
     * How many open alerts of a severity the user sees.
     */
    public static int getTotalAlertsForRole(UserContext context, HostFilter hostFilter, List<HostGroup> hostGroups, List<SecurityProfile> securityProfiles,
            AbstractAlertType.Severity severity, TNSession session) throws SQLException {
        // Non-host alerts are counted only when the user's context may view them.
        boolean includeNonHost = com.dranotix.manager.core.security.Security.canViewNonHost(context);
        // No sorting or merging, since only a count is needed.
        AlertState state = getAlertState(hostFilter, hostGroups, securityProfiles, includeNonHost, null, false, false, session);
        int count = 0;
        for (Alert2 alert : state.getAlerts()) {
            if (getSeverity((AlertTypeConfiguration) alert.getProperty(AlertState.PROPERTY_CONFIGURATION)) == severity) {
                count++;
            }
        }
        return count;
    }

    /**
     * How many alerts of each severity were open at some time in the period.
     */
    public static AlertSummary getAlertSummaryForHistory(Date start, Date end, HostFilter hostFilter, List<HostGroup> hostGroups,
            List<SecurityProfile> securityProfiles, boolean includeNonHost, Locale locale, TNSession session) throws SQLException {
        // An alert overlaps the period when raised before end and either still open or resolved at
        // or after start; e.g. for 9:00 to 10:00, one raised at 8:00 and resolved at 9:30 counts,
        // one resolved at 8:59 does not, and one raised exactly at 10:00 does not.
        Criteria alertCriteria = new Criteria(new Where(Alert2.TIMERAISED, Where.LESS_THAN, Types.TIMESTAMP, end));
        alertCriteria.and(new Where(new Where(Alert2.TIMERESOLVED, Where.IS_NULL), Where.OR,
                new Where(Alert2.TIMERESOLVED, Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, start)));
        List<Alert2> alerts = Alert2Peer.doSelect(alertCriteria, session);

        // The same overlap test is applied to host rows, so a host-linked alert counts only if one
        // of its host rows overlapping the period passes the filter.
        Criteria hostCriteria = new Criteria(new Where(Alert2Host.TIMERAISED, Where.LESS_THAN, Types.TIMESTAMP, end));
        hostCriteria.and(new Where(new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL), Where.OR,
                new Where(Alert2Host.TIMERESOLVED, Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, start)));
        if (hostFilter != null) {
            hostFilter.appendToCriteria(hostCriteria, Alert2Host.TABLE_NAME, Alert2Host.HOSTID, hostGroups, securityProfiles);
        }
        // Only alert IDs are needed here, since nothing is attached to the alerts.
        Set<Integer> alertsWithVisibleHosts = new HashSet<Integer>();
        for (Alert2Host alertHost : Alert2HostPeer.doSelect(hostCriteria, session)) {
            alertsWithVisibleHosts.add(alertHost.getAlert2ID());
        }
        Map<Integer, AlertTypeConfiguration> configs = new HashMap<Integer, AlertTypeConfiguration>();
        for (AlertTypeConfiguration config : AlertTypeConfigurationPeer.doSelect(new Criteria(), session)) {
            configs.put(config.getAlertTypeConfigurationID(), config);
        }
        int critical = 0;
        int warning = 0;
        for (Alert2 alert : alerts) {
            AlertTypeConfiguration config = configs.get(alert.getAlertTypeID());
            AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(config);
            if (alertType == null) {
                continue;
            }
            // Same keep rule as getAlertState: host-linked alerts need a visible host row, others
            // need includeNonHost.
            if (alertType.isLinkedToHosts() ? !alertsWithVisibleHosts.contains(alert.getAlert2ID()) : !includeNonHost) {
                continue;
            }
            if (getSeverity(config) == AbstractAlertType.Severity.CRITICAL) {
                critical++;
            } else {
                warning++;
            }
        }
        return new AlertSummary(critical, warning);
    }

    /**
     * Dismisses an alert: it is resolved by the user of the context, and the processing algorithm of its
     * type clears what raised it on each of its hosts.
     */
    public static void dismissAlert(Alert2 alert, ILimitedContext context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            // The type is looked up from the stored alert over this connection; when none is
            // found, or the type is not host-linked, the algorithm step is skipped and only the
            // resolution stamps are written.
            AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIDatabaseAlert(alert, connection);
            if (alertType != null && alertType.isLinkedToHosts()) {
                List<Alert2Host> alertHosts = Alert2HostPeer.doSelect(new Criteria(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()))
                        .and(new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL)), connection);
                // The algorithm gets the host rows still open before they are stamped, with
                // updateAlerts false so no reprocessing is triggered from here.
                dismissForAlgorithm(alertType, alert, alertHosts, false, connection);
            }
            // One timestamp and one resolver are shared by the alert and its host rows so they
            // resolve together.
            Date now = new Date();
            Integer resolvedBy = getResolvedBy(context);
            alert.setTimeResolved(now);
            alert.setResolvedBy(resolvedBy);
            alert.save(connection);
            Values values = new Values();
            values.add(Alert2Host.TIMERESOLVED, Types.TIMESTAMP, now);
            values.add(Alert2Host.RESOLVEDBY, Types.INTEGER, resolvedBy);
            // The bulk update touches only rows still open, so host rows resolved earlier keep
            // their own time and resolver.
            Alert2HostPeer.doUpdate(values, new Where(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()), Where.AND,
                    new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL)), connection);
        }
    }

    /**
     * Dismisses an alert for some of its hosts. When it is left on no host, the alert is resolved.
     *
     * @param updateAlerts - process the tenant's alerts afterwards
     */
    public static void dismissAlertForAlertHosts(Alert2 alert, List<? extends IAlert2Host> alertHosts, ILimitedContext context, boolean updateAlerts)
            throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIDatabaseAlert(alert, connection);
            if (alertType != null) {
                // Unlike dismissAlert, the algorithm runs whether or not the type is host-linked,
                // with the caller's host list and updateAlerts flag.
                dismissForAlgorithm(alertType, alert, alertHosts, updateAlerts, connection);
            }
            Date now = new Date();
            Integer resolvedBy = getResolvedBy(context);
            for (IAlert2Host host : alertHosts) {
                // Entries must be Alert2Host instances; any other IAlert2Host implementation makes
                // this cast throw.
                Alert2Host alertHost = (Alert2Host) host;
                alertHost.setTimeResolved(now);
                alertHost.setResolvedBy(resolvedBy);
                alertHost.save(connection);
            }
            // Counts host rows still open after the stamps; e.g. an alert on 3 hosts with 2
            // dismissed leaves 1, so it stays open and only its changed time moves, while
            // dismissing all 3 resolves it.
            int open = Alert2HostPeer.doCount(new Criteria(new Where(Alert2Host.ALERT2ID, alert.getAlert2ID()))
                    .and(new Where(Alert2Host.TIMERESOLVED, Where.IS_NULL)), connection);
            if (open == 0) {
                alert.setTimeResolved(now);
                alert.setResolvedBy(resolvedBy);
                alert.save(connection);
            } else {
                alert.setTimeChanged(now);
                alert.save(connection);
            }
        }
        // Runs after the try block has closed this connection; inlineUpdate opens its own.
        if (updateAlerts) {
            Alerts.inlineUpdate(context);
        }
    }

    private static void dismissForAlgorithm(AbstractAlertType<?> alertType, Alert2 alert, List<? extends IAlert2Host> alertHosts, boolean updateAlerts,
            TNSession session) throws SQLException {
        // Only the manager's own algorithm class has the dismissal step; with any other
        // implementation nothing is cleared here.
        IAlertProcessingAlgorithm algorithm = alertType.getAlertProcessingAlgorithm();
        if (algorithm instanceof AlertProcessingAlgorithm) {
            ((AlertProcessingAlgorithm) algorithm).dismissForAlertHosts(alertType, alert, alertHosts, updateAlerts, session);
        }
    }

    private static Integer getResolvedBy(ILimitedContext context) {
        // With no user in the context the system resolver ID is recorded instead.
        return context.getUserInfo() != null ? context.getUserInfo().getID() : AlertProcessingAlgorithm.RESOLVED_BY_SYSTEM;
    }

    /**
     * How many times the alerts of the context's tenant were processed; the screens refresh when it moves.
     */
    public static long getLastProcessedID(ILimitedContext context) {
        // Reads the counter that Alerts.process increments; 0 for a tenant never processed.
        return Alerts.getProcessedID(context.getTenantInfo().getID());
    }
}
