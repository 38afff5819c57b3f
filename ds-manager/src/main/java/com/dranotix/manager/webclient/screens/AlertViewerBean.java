/*
 * Backs the alert viewer screen. processRequest reads an alert ID and optional host, host group
 * and administrator IDs from the request and checks that the user may view them. It then loads the
 * alert, its type configuration, the unresolved link row for each given target, the other targets
 * still linked to the alert, and host errors, using one connection that the finally block closes.
 * After the load it handles a DISMISS or CLOSE command. The getters expose the loaded fields to
 * the page: null IDs become empty strings, and an empty related list is stored as null. The
 * displayed time starts as the alert's raised time, and each loaded host, host group and
 * administrator link row replaces it in that order, so the last one loaded wins.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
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
import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.ModuleStatusPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Provides logic for the display of alerts.
 *
 */
public class AlertViewerBean extends ScreenBean {

    public static final String SCREEN_SETTING_KEY = "alertViewer.";
    /**
     * Set only when the alertID parameter is usable; it stays null when processRequest returns
     * early, and getAlertID then yields an empty string.
     */
    private Integer alertID = null;
    /**
     * Optional target IDs parsed from the request. A zero value passes parsing and the security
     * checks but skips that target's loading block, so its entity fields stay null.
     */
    private Integer hostID = null;
    private Integer hostGroupID = null;
    private Integer administratorID = null;
    /**
     * Formatted by getTime; replaced by the raised time of each per-target link row that is
     * loaded.
     */
    private Date time = null;
    private Alert2 alert = null;
    private AlertTypeConfiguration alertTypeConfiguration = null;
    private AbstractAlertType alertType = null;
    private Host host = null;
    /**
     * The unresolved link between the alert and the viewed host; the DISMISS path passes it on
     * when the alert type is linked to hosts.
     */
    private Alert2Host a2h = null;
    private HostGroup hostGroup = null;
    private Alert2HostGroup a2hg = null;
    private Administrator administrator = null;
    private Alert2Administrator a2a = null;
    private ModuleStatus moduleStatus = null;
    /**
     * Each list is reset to null when its query returns an empty list, so the page can treat null
     * as "nothing to show".
     */
    List<ActiveHostError> hostErrors = null;
    List<Host> relatedHosts = null;
    List<HostGroup> relatedHostGroups = null;
    List<Administrator> relatedAdministrators = null;
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 600;
    /**
     * These start as empty strings. A value keeps that default when an earlier alert-type call
     * throws SQLException before it is assigned.
     */
    private String bindIDJavaScript = "";
    private String bindIDHtml = "";
    private String bindIDDescription = "";
    private String bindIDRelatedTitle = "";
    private String bindIDRelatedList = "";

    /**
     * Returns true on every path that does not throw. A missing, empty or literal "null" alertID
     * returns before any security check, database access or command handling.
     */
    @Override
    public boolean processRequest() throws ModelException {

        // Read the parameters
        String alertString = getParameterAsString("alertID");
        if (alertString == null) {
            return true;
        }
        if (alertString.length() == 0) {
            return true;
        }
        if (alertString.equals("null")) {
            return true;
        }
        // Integer.decode also accepts hex and octal prefixes: "0x10" gives 16 and "010" gives 8.
        // Malformed text throws NumberFormatException here, outside the try block, so it is not
        // wrapped in a ModelException.
        alertID = Integer.decode(alertString);

        String hostString = getParameterAsString("hostID");
        // The three optional IDs use the same filter as alertID, but a missing value leaves the
        // field null instead of ending the request.
        if (hostString != null && hostString.length() > 0 && !hostString.equals("null")) {
            this.hostID = Integer.decode(hostString);
        }

        String hostGroupString = getParameterAsString("hostGroupID");
        if (hostGroupString != null && hostGroupString.length() > 0 && !hostGroupString.equals("null")) {
            this.hostGroupID = Integer.decode(hostGroupString);
        }

        String adminString = getParameterAsString("administratorID");
        if (adminString != null && adminString.length() > 0 && !adminString.equals("null")) {
            this.administratorID = Integer.decode(adminString);
        }

        // Check to make sure this user context should be able to view that object!
        if (hostID != null && !canViewHost(hostID)) {
            throw new ModelException("Unable to view due to host security.");
        }
        if (hostGroupID != null && !canViewHostGroup(hostGroupID)) {
            throw new ModelException("Unable to view due to host group security.");
        }
        // The non-host check applies only when neither a host nor a host group was given, so an
        // administrator ID on its own still needs non-host rights.
        if (hostID == null && hostGroupID == null && !canViewNonHost()) {
            throw new ModelException("Unable to view due to non-host security.");
        }

        // Retrieve the alert
        TNConnection connection = null;

        try {
            // Every query below shares this connection. The finally block closes it whether
            // loading succeeds or throws.
            connection = context.beginConnection();
            alert = Alert2Peer.retrieveByPK(alertID, connection);
            // This default holds for module or system alerts, where no target link row is loaded.
            this.time = alert.getTimeRaised();
            this.alertTypeConfiguration = AlertTypeConfigurationPeer.retrieveByPK(alert.getAlertTypeID(), connection);
            // The resolved type drives the bind-ID text, module linking, dismissibility and the
            // dismiss path chosen later.
            this.alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(alertTypeConfiguration);
            this.alertTypeConfiguration.populateSummaryFields(this.rm);
            if (hostID != null && hostID != 0) {
                this.host = HostPeer.retrieveByPK(hostID, connection);
                // First select the alert specific host info
                Criteria crit = new Criteria();
                crit.join(Host.class);
                crit.where("alert2hosts", "HostID", Where.EQUAL,
                        Types.INTEGER, hostID);
                crit.where(Where.Connector.AND, new Where("Alert2ID", alertID));
                crit.where(Where.Connector.AND, new Where("TimeResolved",
                        Where.IS_NULL));
                List<Alert2Host> list = Alert2HostPeer.doSelect(crit, connection);
                // Only the first unresolved row is used. With no unresolved row, get(0) throws,
                // and the generic catch below wraps that as a ModelException.
                this.a2h = list.get(0);

                this.time = a2h.getTimeRaised();
                // Now pull up all the additional related hosts (Excluding this one of course).
                crit.clear();
                // The criteria object is cleared and reused: this query matches the alert's other
                // unresolved host links and excludes the viewed host.
                crit.where("alert2hosts", "HostID",
                        Where.NOT_EQUAL, Types.Type.INTEGER, hostID);
                crit.where(Where.Connector.AND, new Where("alert2hosts",
                        "Alert2ID",
                        Where.EQUAL, Types.INTEGER, alertID));
                crit.where(Where.Connector.AND, new Where("alert2hosts",
                        "TimeResolved",
                        Where.IS_NULL));
                // Support hostFilter even though this is a full screen
                HostFilter f = new HostFilter(0, null, null, null, context);
                f.appendToCriteria(crit, "hosts", "HostID", connection);
                crit.join(Joins.LEFT, Alert2Host.class, "HostID",
                        "hosts", "HostID");
                // An empty result becomes null so the page can tell "no related hosts" apart from
                // a list to render.
                this.relatedHosts = HostPeer.doSelectNoHidden(crit, connection);
                if (relatedHosts != null && relatedHosts.isEmpty()) {
                    relatedHosts = null;
                }

                // Load all the host errors for any host that this alert applies
                // to.
                // This should include all sub hosts.
                Set<Integer> hostIDs = this.host.getHostIDAndChildHostsIDsAsSet(connection);
                crit.clear();
                crit.where("HostID", Where.IN, Types.INTEGER,
                        hostIDs.toArray());
                crit.where(Where.Connector.AND, new Where("EndTime",
                        Where.IS_NULL));
                this.hostErrors = ActiveHostErrorPeer.doSelect(
                        crit.orderBy(ActiveHostError.getSchemaTableStatic().get(
                        "StartTime"), false), connection);
                ActiveHostErrorPeer.remapHostIDs(hostErrors, connection);
                // Summary fields are filled only for a non-empty list; an empty list is replaced
                // by null instead.
                if (hostErrors != null && hostErrors.isEmpty()) {
                    hostErrors = null;
                } else if (hostErrors != null) {
                    ActiveHostErrorPeer.populateSummaryFields(hostErrors, this.context);
                }
            }
            // Mirrors the host block for host groups, except that related groups are filtered by
            // role assignment rather than by a host filter.
            if (hostGroupID != null && hostGroupID != 0) {
                this.hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
                // First select the alert specific hostgroup info
                Criteria crit = new Criteria();
                crit.join(HostGroup.class);
                crit.where("alert2hostgroups",
                        "HostGroupID", Where.EQUAL, Types.INTEGER, hostGroupID);
                crit.where(Where.Connector.AND, new Where("Alert2ID", alertID));
                crit.where(Where.Connector.AND, new Where("TimeResolved",
                        Where.IS_NULL));
                List<Alert2HostGroup> list = Alert2HostGroupPeer.doSelect(crit, connection);
                this.a2hg = list.get(0);

                this.time = a2hg.getTimeRaised();
                // Now pull up ALL the additional related hostgroups (Excluding
                // this one of course).
                crit.clear();
                crit.join(Alert2HostGroup.class);
                crit.where("alert2hostgroups",
                        "HostGroupID",
                        Where.NOT_EQUAL, Types.Type.INTEGER, hostGroupID);
                crit.where(Where.Connector.AND, new Where("alert2hostgroups",
                        "Alert2ID",
                        Where.EQUAL, Types.INTEGER, alertID));
                crit.where(Where.Connector.AND, new Where("alert2hostgroups",
                        "TimeResolved",
                        Where.IS_NULL));

                this.relatedHostGroups = HostGroupPeer.doSelect(crit, connection);
                // Drop the host groups this role is not assigned to
                List<HostGroup> hostGroupsThatThisRoleCantSee = new ArrayList<HostGroup>();
                for (HostGroup hg : relatedHostGroups) {
                    if (!Security.isAssignedHostGroup(this.context, hg.getHostGroupID())) {
                       hostGroupsThatThisRoleCantSee.add(hg);
                    }
                }
                if (hostGroupsThatThisRoleCantSee.size() > 0) {
                    relatedHostGroups.removeAll(hostGroupsThatThisRoleCantSee);
                }

                if (relatedHostGroups != null && relatedHostGroups.isEmpty()) {
                    relatedHostGroups = null;
                }
            }
            if (administratorID != null && administratorID != 0) {
                this.administrator = AdministratorPeer.retrieveByPK(administratorID, connection);
                // First select the alert specific adminstrator info
                Criteria crit = new Criteria();
                // The administrator link query uses plain columns without a join, unlike the host
                // and host group queries.
                crit.where("AdministratorID", administratorID);
                crit.where(Where.Connector.AND, new Where("Alert2ID", alertID));
                crit.where(Where.Connector.AND, new Where("TimeResolved",
                        Where.IS_NULL));
                List<Alert2Administrator> list = Alert2AdministratorPeer.doSelect(crit, connection);
                this.a2a = list.get(0);

                this.time = a2a.getTimeRaised();
                // Now pull up all the additional related administrators
                crit.clear();
                crit.where("AdministratorID",
                        Where.NOT_EQUAL,
                        Types.Type.INTEGER,
                        administratorID);
                crit.where(Where.Connector.AND, new Where("Alert2ID",
                        alertID));
                crit.where(Where.Connector.AND, new Where("TimeResolved",
                        Where.IS_NULL));
                // Related administrators take two steps: read the other unresolved link rows, then
                // load the Administrator rows by ID. For example, links for admins 3 and 7
                // alongside the viewed admin 5 give adminIDs [3, 7]. With no other links,
                // relatedAdministrators stays null.
                list = Alert2AdministratorPeer.doSelect(crit, connection);
                if (list != null && !list.isEmpty()) {
                    ArrayList<Integer> adminIDs = new ArrayList<Integer>();
                    for (Alert2Administrator _a2a : list) {
                        adminIDs.add(_a2a.getAdministratorID());
                    }
                    crit.clear();
                    crit.where("AdministratorID", Where.IN,
                            Types.Type.INTEGER, adminIDs.toArray());

                    this.relatedAdministrators = AdministratorPeer.doSelect(crit, connection);
                    if (relatedAdministrators != null && relatedAdministrators.isEmpty()) {
                        relatedAdministrators = null;
                    }
                }
            }
            // Only SQLException is absorbed here, logged at debug level. Bind-ID values assigned
            // before the failing call are kept. Any other exception reaches the outer catch and
            // fails the whole load.
            try {
                this.bindIDJavaScript = this.alertType.getAlertViewerBindIDJavaScript(new CommonBean.Width(locale), new CommonBean.Height(locale), locale);
                this.bindIDHtml = this.alertType.getAlertViewerBindIDHtml(this.alert, connection);
                this.bindIDDescription = this.alertType.getAlertViewerBindIDDescription(this.alert, connection);
                this.bindIDRelatedTitle = this.alertType.getAlertViewerBindIDRelatedTitle(connection);
                this.bindIDRelatedList = this.alertType.getAlertViewerBindIDRelatedList(this.alert, connection);
            } catch (SQLException sqle) {
                log.debug("Could not obtain bind id information", sqle);
            }
            if (this.alertType.isLinkedToModules()) {
                Integer id = this.alert.getModuleID();
                if (id != null) {
                    Criteria criteria = new Criteria();
                    criteria.where("Module", id);
                    // Takes the first status row for the alert's module. If there is none, get(0)
                    // throws, and the outer catch wraps that as a ModelException.
                    this.moduleStatus = (ModuleStatus) ModuleStatusPeer.doSelect(criteria, connection).get(0);
                    this.moduleStatus.populateSummaryFields(connection);
                }
            }
        } catch (ObjectNotFoundSQLException onfex) {
            // Alert2 not found
            // If this happens it may have been dismissed, deleted, or the source of the alert got deleted.
            super.request.setAttribute("__ModelExceptionCustomErrorMessage", rm.getString("error.computerForAlertDeleted"));

            throw new ModelException("Error loading data", onfex);
        } catch (Exception e) {
            // Any other load failure, including an empty link-row query, is wrapped without
            // setting the custom error message attribute.
            throw new ModelException("Error loading data", e);
        } finally {
            context.close(connection);
        }

        // OK, check to see if they clicked something
        if (isCommand("DISMISS")) {
            try {
                // Check to see if they have rights to do this
                if (canDismiss()) {
                    // Host-linked alerts dismiss only the viewed host's link row. Other types
                    // dismiss the alert itself, and only that branch calls Alerts.inlineUpdate.
                    if (alertType.isLinkedToHosts()) {
                        ArrayList<Alert2Host> alertHosts = new ArrayList<Alert2Host>();
                        alertHosts.add(a2h);
                        AlertUtilities.dismissAlertForAlertHosts(alert, alertHosts, context, true);
                    } else {
                        // no hosts, its a module or system alert
                        alert.setProperty("alerttypes", alertTypeConfiguration);
                        AlertUtilities.dismissAlert(alert, context);
                        Alerts.inlineUpdate(context);
                    }
                    // The opener receives a RESETSELECTION post before the dialog is asked to
                    // close.
                    onloadPostOpener("RESETSELECTION", "");
                    this.onloadClose();

                }
            } catch (Exception ex) {
                // A failed dismiss is logged and shown as a generic localized error, and the
                // dialog is not closed.
                this.log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR,
                        com.pelsavio.ds.platform.objects.PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(this.locale));
            }
        }
        // Checked independently of DISMISS, not as an else branch, so a request naming both
        // commands triggers both close paths.
        if (isCommand("CLOSE")) {
            this.onloadPostOpener();
            this.onloadClose();
        }
        return true;

    }

    public String getAlertID() {
        return (alertID == null ? "" : alertID.toString());
    }

    public String getHostID() {
        return (hostID == null ? "" : hostID.toString());
    }

    public String getHostGroupID() {
        return (hostGroupID == null ? "" : hostGroupID.toString());
    }

    public String getAdministratorID() {
        return (administratorID == null ? "" : administratorID.toString());
    }

    public String getTime() {
        // The time is formatted for the current context; before any successful load, time is null.
        return DateUtilities.getDatetime(this.context, this.time);
    }

    public String getSeverity() {
        // Any severity value other than CRITICAL is displayed as a warning.
        if (this.alertTypeConfiguration.getSeverity() == AbstractAlertType.Severity.CRITICAL.getValue()) {
            return rm.getString("all.alerts.critical");
        } else {
            return rm.getString("all.alerts.warning");
        }
    }

    public AlertTypeConfiguration getAlertTypeConfiguration() {
        return this.alertTypeConfiguration;
    }

    public AbstractAlertType getAlertType() {
        return this.alertType;
    }

    public Host getHost() {
        return host;
    }

    public HostGroup getHostGroup() {
        return hostGroup;
    }

    public Administrator getAdministrator() {
        return this.administrator;
    }

    public ModuleStatus getModuleStatus() {
        return this.moduleStatus;
    }

    public String getDescription() {
        // Non-empty type-specific description text takes priority; otherwise it falls back to the
        // summary description that processRequest populated.
        if (this.bindIDDescription != null && !this.bindIDDescription.isEmpty()) {
            return this.bindIDDescription;
        }
        return this.alertTypeConfiguration.getSummaryDescription();
    }

    public List<ActiveHostError> getHostErrors() {
        return this.hostErrors;
    }

    public List<Host> getRelatedHosts() {
        return this.relatedHosts;
    }

    public List<HostGroup> getRelatedHostGroups() {
        return this.relatedHostGroups;
    }

    public List<Administrator> getRelatedAdministrators() {
        return this.relatedAdministrators;
    }

    /**
     * A non-dismissible type always returns false. A host-linked type also needs a hostID and the
     * qualified right on that host; any other type needs only the global dismiss right. For
     * example, a dismissible host-linked alert opened without a hostID returns false.
     */
    public boolean canDismiss() {
        // see if this has been marked as dismissible by type
        if (this.alertType.isDismissible()) {
            if (this.alertType.isLinkedToHosts()) {
                return this.hostID != null && this.canWithHost(Rights.QualifiedRight.ALERTS_DISMISS, this.hostID);
            } else {
                return this.can(Rights.Right.ALERTS_DISMISS);
            }
        }
        return false;
    }

    public String getBindIDHtml() {
        return this.bindIDHtml;
    }

    public String getBindIDJavaScript() {
        return this.bindIDJavaScript;
    }

    public String getBindIDRelatedTitle() {
        return this.bindIDRelatedTitle;
    }

    public String getBindIDRelatedList() {
        return this.bindIDRelatedList;
    }
}
