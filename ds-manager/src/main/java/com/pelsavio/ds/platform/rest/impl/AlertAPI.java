/*
 * Serves the REST alert endpoints, which list, describe and dismiss alerts. Each public method
 * first resolves the caller's session into a UserContext, then opens a connection from it in
 * try-with-resources. Listing and describing load Alert2 rows and pass each one through convert.
 * That step drops alerts whose type is unknown, hidden or deprecated, builds a plain-text
 * description and collects targets through convertTargets. Dismissing checks that the alert
 * exists, that its type is dismissible and, for host-linked types, that the caller holds the
 * dismiss right on each affected host before handing off to AlertUtilities.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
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
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.URN;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.api.IAlertAPI;
import com.pelsavio.ds.platform.rest.object.alerts.Alert;
import com.pelsavio.ds.platform.rest.object.alerts.DescribeAlertResponse;
import com.pelsavio.ds.platform.rest.object.alerts.ListAlertsResponse;
import com.pelsavio.ds.platform.rest.object.alerts.Target;
import com.pelsavio.ds.platform.rest.object.alerttypes.AlertType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;

/**
 * Keeps no state of its own, so every call works only from its arguments and the connection it
 * opens.
 */
public class AlertAPI extends AuthorizedAPI implements IAlertAPI {

    @Override
    public ListAlertsResponse listAlerts(String sessionID, Integer alertID, String op, Integer maxItems, Boolean dismissed) throws Exception {
        // The session must be resolved first because the connection comes from the returned
        // context.
        UserContext context = authenticate(sessionID);

        /* start the connection */
        try (TNConnection con = context.beginConnection()) {
            ListAlertsResponse alertsResponse = new ListAlertsResponse();

            /* get the list of alerts */
            Criteria criteria = cappedPagingCriteria(Alert2.ALERT2ID_COLUMN, op, alertID, maxItems, context);

            /* don't include resolved alerts */
            if (dismissed == null || !dismissed) {
                // A null or false dismissed flag keeps only rows whose TimeResolved is null. True
                // lists resolved and unresolved alerts together.
                criteria.and(new Where("TimeResolved", Where.IS_NULL));
            }

            /* Retrieve the alerts from the database */
            List<Alert2> alertList = Alert2Peer.doSelect(criteria, con);

            fixPagingResultOrder(op, alertList);

            /* Go through all the alerts from the database and package them up for the API */
            for (Alert2 alert2 : alertList) {
                // convert returns null for alerts of unknown, hidden or deprecated types, and
                // those are left out. A page can therefore hold fewer alerts than the paging
                // criteria fetched.
                Alert alert = this.convert(alert2, dismissed, con);
                if (alert != null) {
                    alertsResponse.addAlert(alert);
                }
            }

            /* final sort on timeRaised and then alertID */
            Collections.sort(alertsResponse.getAlerts(), (o1, o2) -> {
                // o2 is compared to o1, so the newest alerts come first. This final order replaces
                // the paging order. For example, two alerts raised at the same instant with IDs 5
                // and 7 come out as 7, then 5.
                int rc = o2.getTimeRaised().compareTo(o1.getTimeRaised());
                if (rc == 0) {
                    return o2.getID().compareTo(o1.getID());
                }
                return rc;
            });

            return alertsResponse;
        }
    }

    @Override
    public DescribeAlertResponse describeAlert(String sessionID, int alertID, Boolean dismissed) throws Exception {
        UserContext context = authenticate(sessionID);
        try (TNConnection con = context.beginConnection()) {
            // get throws NotFoundException for a missing ID, and here it propagates to the caller.
            // If convert filters the alert out, the response carries a null alert.
            return new DescribeAlertResponse().withAlert(convert(get(alertID, con), dismissed, con));
        }
    }

    @Override
    public void dismissAlert(String sessionID, int alertID) throws Exception {
        // A null target means the whole alert is dismissed rather than a single host bridge.
        this.dismiss(sessionID, alertID, null);
    }

    @Override
    public void dismissAlertForTarget(String sessionID, int alertID, Integer targetID) throws Exception {
        this.dismiss(sessionID, alertID, targetID);
    }

    /**
     * Dismisses an alert
     *
     * @param sessionID SessionID
     * @param alertID the int ID of the alert to dismiss
     * @param targetID target ID
     * @throws Exception Throws Exception
     */
    private void dismiss(String sessionID, int alertID, Integer targetID) throws Exception {
        // This stays null for types not linked to hosts, and the final step relies on that to
        // choose whole-alert dismissal.
        List<Alert2Host> alertBridges = null;

        // The general dismiss right is checked here. Per-host rights are checked further down for
        // host-linked types.
        UserContext context = authorize(sessionID, Rights.Right.ALERTS_DISMISS);
        Alert2 alert = null;

        AlertTypeConfiguration config;
        //Test that the alert exists and grab it if it does.
        try (TNConnection con = context.beginConnection()) {
            try {
                // A missing alert ends the call silently, while a lack of rights surfaces as an
                // AuthorizationException. The connection closes after this lookup, and a new one
                // is opened for the host check.
                alert = get(alertID, con);
                config = AlertTypeConfigurationPeer.retrieveByPK(alert.getAlertTypeID(), con);
            } catch (NotFoundException e) {
                return;
            }
        }

        // The type is resolved from the stored configuration, the same way convert does it.
        AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(config);

        if (alertType == null) {
            //if an alert comes back with an alert type not on the list, we have a problem!
            throw new InternalServerErrorException();
        }

        //check if the alert IS dismissible at all
        if (!alertType.isDismissible()) {
            // The message text is localized through the caller's context.
            throw new BadRequestException(new Resource(CoreNamespace.CNS, "error.rest.alert.notDismissible").getString(context));
        }

        //alerts linked to hosts need the dismiss right on every affected host
        if (alertType.isLinkedToHosts()) {
            try (TNConnection con = context.beginConnection()) {
                //need to check host rights[dismiss] to dismiss
                //at this point, we know that the alert type HAS host bridges

                Criteria criteria = new Criteria();
                // With a targetID, only the bridge row with that ID is selected. Without one,
                // every host bridge of the alert is selected.
                if (targetID != null) {
                    criteria.where(new Where("AlertHost2ID", targetID));
                } else {
                    criteria.where(new Where("Alert2ID", alert.getAlert2ID()));
                }

                alertBridges = Alert2HostPeer.doSelect(criteria, con);
                if (!alertBridges.isEmpty()) {
                    for (Alert2Host host : alertBridges) {
                        // One host without the dismiss right rejects the whole request, so no
                        // bridge is dismissed in part.
                        if (!(Security.canWithHost(context, Rights.QualifiedRight.ALERTS_DISMISS, host.getHostID()))) {
                            throw new AuthorizationException();
                        }
                    }
                } else {
                    // A host-linked alert with no matching bridge rows is left untouched.
                    return;
                }
            }
        }

        //by this point, we've authorized if we need to, and done the alert exists test
        //an alert ID the user isn't authorized to access gives an Authorization Failure,
        //an alert that doesn't exist is silently ignored

        if (alert.getTimeResolved() == null) {
            // An alert that is already resolved is left unchanged, so repeated dismiss calls have
            // no further effect.
            if (alertBridges != null && !alertBridges.isEmpty()) {
                // For host-linked alerts, dismissal is applied per selected bridge. That may be a
                // single target when targetID was given.
                AlertUtilities.dismissAlertForAlertHosts(alert, alertBridges, context, true);
            } else {
                // The configuration loaded earlier is attached under the "alerttypes" property
                // before dismissAlert runs. inlineUpdate is then called with the same context.
                alert.setProperty("alerttypes", config);
                AlertUtilities.dismissAlert(alert, context);
                Alerts.inlineUpdate(context);
            }
        }
    }

    /**
     * check if the user has chosen to hide unlicensed modules
     */
    private boolean isUserChooseToHideUnlicencedModules(AbstractAlertType<?> alertType, UserContext context) {
        // The setting is read from the platform that owns the alert type's namespace. It defaults
        // to false when unset, which means unlicensed modules are not hidden.
        AdministratorSettingManager settingManager = Platform.getPlatform(alertType.getNamespace()).getAdministratorSettingManager();
        return settingManager.getAsBoolean(context, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES, false);
    }

    /**
     * Retrieve an alert by ID
     */
    private Alert2 get(int alertID, TNSession con) throws SQLException, AuthorizationException {
        Alert2 alert2;
        try {
            // The persistence not-found error is turned into a JAX-RS NotFoundException. dismiss
            // catches it, and describeAlert lets it reach the client.
            alert2 = Alert2Peer.retrieveByPK(alertID, con);
        } catch (ObjectNotFoundSQLException e) {
            throw new NotFoundException(e);
        }

        return alert2;
    }

    /**
     * Converts Alert2 from the TN Server and turns it into a Platform Alert for the API
     */
    private Alert convert(Alert2 alert2, Boolean dismissed, TNSession con) throws Exception {
        // The configuration is looked up once per alert, so listing costs at least one extra query
        // per row, plus more for targets.
        AlertTypeConfiguration config = AlertTypeConfigurationPeer.retrieveByPK(alert2.getAlertTypeID(), con);

        AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(config);
        if (alertType == null) {
            return null;
        }

        // skip alert types that are not visible to this user
        if (!alertType.isVisible(isUserChooseToHideUnlicencedModules(alertType, (UserContext) con.getContext()), con.getContext())) {
            return null;
        }

        // Deprecated types are dropped even when they are visible.
        if (alertType.isDeprecated()) {
            return null;
        }

        ResourceManager rm = ResourceManager.getInstance(con.getLocale(), CoreNamespace.CNS.getResourceBundleKey());
        // it will populate summary and description with data from dataobjects
        config.populateSummaryFields(rm);
        // populateSummaryFields must run first, because it fills the summary that is stripped of
        // HTML links and markup here.
        String plainSummaryDescription = StringUtilities.removeHtmlLinksAndMarkup(config.getSummaryDescription());
        String moreInfo = rm.getString("all.alerts.notificationStrings.moreInfo");
        // The help center URL comes from a hidden system setting. It falls back to the resource
        // bundle when the setting is null or empty.
        String helpcenter = Settings.loadSystemSettingAsString(SystemSettingHidden.helpCenterUrl, con);

        // If systemSettings for help center url is not available read it from the resource bundle.
        if (helpcenter == null || helpcenter.isEmpty()) {
            helpcenter = rm.getString("url.online.help.center");
        }

        // The description joins three parts with single spaces: the plain summary, the localized
        // "more info" text and the help center URL, for example "Disk low" + " " + moreInfo + " "
        // + url.
        return new Alert()
                .withID(alert2.getAlert2ID())
                .withTypeID(alert2.getAlertTypeID())
                .withName(config.getName())
                .withDescription(plainSummaryDescription + " " + moreInfo + " " + helpcenter)
                .withDismissible(alertType.isDismissible())
                .withSeverity(AlertType.Severity.forValue(config.getSeverity()))
                .withManagerNodeID(alert2.getManagerNodeID())
                .withTimeRaised(convert(alert2.getTimeRaised()))
                .withTimeChanged(convert(alert2.getTimeChanged()))
                .withTimeDismissed(convert(alert2.getTimeResolved()))
                .withDismissedByID(alert2.getResolvedBy())
                .withTargets(convertTargets(alert2, alertType, dismissed, con));
    }

    /**
     * One branch is chosen, in this order: administrators, host groups, hosts, then URNs from the
     * alert type. A type linked to more than one kind reports only the first kind.
     */
    private List<Target> convertTargets(Alert2 alert2, AbstractAlertType<?> alertType, Boolean dismissed, TNSession con) throws Exception {
        List<Target> result = new ArrayList<>();

        if (alert2.getTimeResolved() != null) {
            // Once the alert itself is resolved, its resolved targets are always included,
            // whatever the caller asked for.
            dismissed = Boolean.TRUE;   // a dismissed alert also lists its dismissed targets
        }
        if (alertType.isLinkedToAdministrators()) {
            Criteria criteria = new Criteria().where("Alert2ID", alert2.getAlert2ID());
            // The same rule as in listAlerts applies here, but to the bridge rows: without
            // dismissed set, only unresolved targets appear.
            if (dismissed == null || !dismissed) {
                criteria.and(new Where("TimeResolved", Where.IS_NULL));
            }
            List<Alert2Administrator> list = Alert2AdministratorPeer.doSelect(criteria, con);
            for (Alert2Administrator bridge : list) {
                // Each bridge needs its own lookup to build the target URN.
                Administrator administrator = AdministratorPeer.retrieveByPK(bridge.getAdministratorID(), con);
                result.add(new Target()
                        .withID(bridge.getAlertAdministrator2ID())
                        .withTimeRaised(bridge.getTimeRaised() == null ? null : bridge.getTimeRaised().getTime())
                        .withTimeDismissed(bridge.getTimeResolved() == null ? null : bridge.getTimeResolved().getTime())
                        .withDismissedByID(bridge.getResolvedBy())
                        .withURN(new URN(administrator, con).toString()));
            }

        } else if (alertType.isLinkedToHostGroups()) {
            // This mirrors the administrator branch, using host group bridges and host group URNs.
            Criteria criteria = new Criteria().where("Alert2ID", alert2.getAlert2ID());
            if (dismissed == null || !dismissed) {
                criteria.and(new Where("TimeResolved", Where.IS_NULL));
            }

            List<Alert2HostGroup> hostgroupBridges = Alert2HostGroupPeer.doSelect(criteria, con);
            for (Alert2HostGroup alert2Hostgroup : hostgroupBridges) {
                HostGroup hostGroup = HostGroupPeer.retrieveByPK(alert2Hostgroup.getHostGroupID(), con);
                result.add(new Target()
                        .withID(alert2Hostgroup.getAlert2HostGroupID())
                        .withTimeRaised(alert2Hostgroup.getTimeRaised() == null ? null : alert2Hostgroup.getTimeRaised().getTime())
                        .withTimeDismissed(alert2Hostgroup.getTimeResolved() == null ? null : alert2Hostgroup.getTimeResolved().getTime())
                        .withDismissedByID(alert2Hostgroup.getResolvedBy())
                        .withURN(new URN(hostGroup, con).toString()));
            }
        } else if (alertType.isLinkedToHosts()) {
            // This mirrors the administrator branch, using host bridges and host URNs.
            Criteria criteria = new Criteria().where("Alert2ID", alert2.getAlert2ID());
            if (dismissed == null || !dismissed) {
                criteria.and(new Where("TimeResolved", Where.IS_NULL));
            }

            List<Alert2Host> hostBridges = Alert2HostPeer.doSelect(criteria, con);
            for (Alert2Host alert2Host : hostBridges) {
                Host host = HostPeer.retrieveByPK(alert2Host.getHostID(), con);
                result.add(new Target()
                        .withID(alert2Host.getAlertHost2ID())
                        .withTimeRaised(alert2Host.getTimeRaised() == null ? null : alert2Host.getTimeRaised().getTime())
                        .withTimeDismissed(alert2Host.getTimeResolved() == null ? null : alert2Host.getTimeResolved().getTime())
                        .withDismissedByID(alert2Host.getResolvedBy())
                        .withURN(new URN(host, con).toString()));
            }
        } else {
            //there is no bridge to the object.  we have to delegate to the alerttype to get the object URN
            List<URN> urns = alertType.getBindIDTargetURNs(alert2, con);
            // A null or empty URN list yields no targets. These targets carry only a URN, with no
            // ID, times or dismisser, because no bridge row exists.
            if (!(urns == null || urns.isEmpty())) {
                for (URN urn : urns) {
                    result.add(new Target().withURN(urn.toString()));
                }
            }
        }
        // An empty list is returned when no bridge or URN matched.
        return result;
    }

}
