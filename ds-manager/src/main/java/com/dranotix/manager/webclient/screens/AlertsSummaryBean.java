/*
 * Serves the summary view of the alerts screen. Each request records view index 0, builds the host
 * filter and reads the persisted sortIndex. It then handles at most one command: CHANGEFILTER
 * stores a new sortIndex, and three dismiss commands dismiss selected host links, all host links,
 * or a whole alert. Afterwards it loads alertState and the open host errors, which the getters
 * expose to the page, so those getters need processRequest to have completed. Each database step
 * opens its own connection with try-with-resources, and the dismissals run only after that
 * connection has closed.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.AlertState;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.ActiveHostErrorPeer;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Administrator;
import com.dranotix.manager.core.db.Alert2Host;
import com.dranotix.manager.core.db.Alert2HostGroup;
import com.dranotix.manager.core.db.Alert2HostPeer;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.IHostBar;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Controller bean class for Summary Alerts screen.
 * 
 */
public class AlertsSummaryBean extends ScreenBean implements IHostBar {
	/**
	 * Alerts and their host, host group and administrator links for the current filter, loaded at
	 * the end of processRequest.
	 */
	private AlertState alertState = null;

	/**
	 * "0" or "1"; only "1" passes true as the sort argument to getAlertState.
	 */
	private String sortIndex = "";
	private List<ActiveHostError> activeHostErrors = null;
	private HostFilter hostFilter = null;
	private HostFilterLists hostFilterLists = null;

	/** Last processed alert ID */
	private long processedID = 0;

	@Override
	public boolean processRequest() throws ModelException {
		setAdministratorSettingAsInt(new AdminSettingKey(namespace, "alerts.viewIndex"), 0);

		hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), "alerts.");
		hostFilterLists = getHostFilterLists(hostFilter, true);

		sortIndex = getAdministratorSettingAsString(new AdminSettingKey(namespace, "alerts.sortIndex"), "0");

		if (isCommand("CHANGEFILTER")) {
			// The raw argument is both persisted and used for this request.
			setAdministratorSettingAsString(new AdminSettingKey(namespace, "alerts.sortIndex"), getArgumentsAsString());
			sortIndex = getArgumentsAsString();
		} else if (isCommand("DISMISSSELECTEDHOSTS")) {
			// Dismisses only the unresolved host links the user ticked and for which the
			// administrator holds the per-host dismiss right.
			int alertId = getArgumentsAsInt();
			try {
				List<Alert2Host> alertHostsToDismiss = new ArrayList<Alert2Host>();
				Alert2 alert;
				try (TNConnection connection = context.beginConnection())
				{
					alert = Alert2Peer.retrieveByPK(alertId, connection);
					Criteria crit = new Criteria();
					crit.join(Host.class);
					// Selects the alert's host links that are still unresolved, ordered by
					// hostname.
					crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
					crit.where("Alert2ID", alertId);
					crit.where(Where.AND, new Where("TimeResolved", Where.IS_NULL));
					List<Alert2Host> alertHosts = Alert2HostPeer.doSelect(crit, connection);
					for (Alert2Host alertHost : alertHosts) {
						// For example, host 7 of alert 12 is kept only if the postback parameter
						// "host_7_alert_12" is true and ALERTS_DISMISS is granted for host 7.
						if (valueForDismissibleHostAlert(alertHost.getHostID(), alert) && canWithHost(Rights.QualifiedRight.ALERTS_DISMISS, alertHost.getHostID())) {
							alertHostsToDismiss.add(alertHost);
						}
					}
				}
				AlertUtilities.dismissAlertForAlertHosts(alert, alertHostsToDismiss, context, true);
				onloadRefreshStatus();
			} catch (SQLException ex) {
				log.error("Error unable to perform operation: ", ex);
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
		} else if (isCommand("DISMISSALLHOSTS")) {
			int alertId = getArgumentsAsInt();
			try {
				Alert2 alert;
				List<? extends IAlert2Host> alertHosts;
				try (TNConnection connection = context.beginConnection())
				{
					alert = Alert2Peer.retrieveByPK(alertId, connection);
					Criteria crit = new Criteria();
					crit.join(Host.class);
					crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
					crit.where("Alert2ID", alertId);
					crit.where(Where.AND, new Where("TimeResolved", Where.IS_NULL));
					alertHosts = Alert2HostPeer.doSelect(crit, connection);

					// Hosts lacking the right are collected first and removed after the loop,
					// because removing from a list while iterating over it with for-each throws
					// ConcurrentModificationException.
					List<IAlert2Host> remove = new ArrayList<IAlert2Host>();
					for (IAlert2Host h : alertHosts) {
						if (!canWithHost(Rights.QualifiedRight.ALERTS_DISMISS, h.getHostID())) {
							remove.add(h);
						}
					}
					alertHosts.removeAll(remove);
				}
				AlertUtilities.dismissAlertForAlertHosts(alert, alertHosts, context, true);
				onloadRefreshStatus();
			} catch (SQLException ex) {
				log.error("Error unable to perform operation: ", ex);
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
		} else if (isCommand("DISMISSALERT") && can(Rights.Right.ALERTS_DISMISS)) {
			int alertId = getArgumentsAsInt();
			try {
				Alert2 alert;
				try (TNConnection connection = context.beginConnection())
				{
					Criteria criteria = new Criteria();
					criteria.where("Alert2ID", new Integer(alertId));
					// The join brings the alert type configuration with the alert.
					criteria.join(AlertTypeConfiguration.class);
					alert = Alert2Peer.doSelect(criteria, connection).get(0);
				}
				AlertUtilities.dismissAlert(alert, context);
				onloadRefreshStatus();
			} catch (SQLException ex) {
				log.error("Error unable to perform operation: ", ex);
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
			// Runs even when the dismissal failed.
			Alerts.inlineUpdate(context);
		}

		try {
			processedID = AlertUtilities.getLastProcessedID(context);
			try (TNConnection connection = context.beginConnection())
			{
				// non-host alerts are only included for filter types 0 and 4
				boolean includeNonHost = canViewNonHost();
				if (hostFilter.getType() != 0 && hostFilter.getType() != 4) {
					includeNonHost = false;
				}
				// Unlike the list bean, this passes true as the fifth argument and derives the
				// fourth from sortIndex.
				alertState = AlertUtilities.getAlertState(hostFilter, includeNonHost, null, ("1".equals(sortIndex)), true, locale, connection);
				
				// Host errors with no end time, ordered by StartTime with the ascending flag
				// false.
				activeHostErrors = ActiveHostErrorPeer.doSelect(new Criteria().where("EndTime", Where.IS_NULL).orderBy(ActiveHostError.getSchemaTableStatic().get("StartTime"), false), connection);
				// IDs are remapped before the summary fields are filled.
				ActiveHostErrorPeer.remapHostIDs(activeHostErrors, connection);
				ActiveHostErrorPeer.populateSummaryFields(activeHostErrors, context);
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		}
		return true;
	}

	public List<Alert2> getList() {
		return alertState.getAlerts();
	}

	public String getSortIndex() {
		return sortIndex;
	}

	/**
	 * Reads the host's checkbox parameter on postback; on a first load no host counts as selected.
	 */
	private boolean valueForDismissibleHostAlert(Integer hostID, Alert2 alert) {
		if (isPostback())
			return getParameterAsBoolean("host_" + String.valueOf(hostID) + "_alert_" + String.valueOf(alert.getAlert2ID()));
		else
			return false;
	}

	public List<Alert2Administrator> getAlertAdministrators() {
		return alertState.getAlertAdministrators();
	}

	public List<Alert2Host> getAlertHosts() {
		return alertState.getAlertHosts();
	}

	public List<Alert2HostGroup> getAlertHostGroups() {
		return alertState.getAlertHostGroups();
	}

	public List<ActiveHostError> getActiveHostErrors() {
		return activeHostErrors;
	}

	/**
	 * True only on a postback whose "expanded" + ID parameter equals "true" ignoring case, for
	 * example expanded12=TRUE.
	 */
	public boolean isAlertExpanded(Integer AlertId) {
		String expandedValue = getParameterAsString("expanded" + AlertId);
		return (isPostback() && expandedValue.equalsIgnoreCase("true"));
	}

	@Override
	public List<SmartFolder> getSmartFolders() {
		return hostFilterLists.getSmartFolders();
	}

	@Override
	public List<HostGroup> getHostGroups() {
		return hostFilterLists.getHostGroups();
	}

	@Override
	public List<SecurityProfile> getSecurityProfiles() {
		return hostFilterLists.getSecurityProfiles();
	}

	@Override
	public List<LightHost> getHosts() {
		return hostFilterLists.getHosts();
	}

	@Override
	public TreeviewItem getSmartFolderTreeRoot() {
		return hostFilterLists.getSmartFolderTreeRoot();
	}

	@Override
	public TreeviewItem getHostGroupTreeRoot() {
		return hostFilterLists.getHostGroupTreeRoot();
	}

	@Override
	public TreeviewItem getSecurityProfileTreeRoot() {
		return hostFilterLists.getSecurityProfileTreeRoot();
	}

	@Override
	public HostFilter getHostFilter() {
		return hostFilter;
	}

	public long getProcessedID() {
		return processedID;
	}

	/**
	 * Opens its own connection on each call. Returns "" when the alert has no type ID, the type is
	 * not found, or an error occurs; errors are only logged.
	 */
	public String getBindIDHtml(Alert2 databaseAlert) {
		String returnString = "";

		try {
			try (TNConnection connection = context.beginConnection())
			{
				if (databaseAlert.getAlertTypeID() != null) {
					AbstractAlertType aat = AllAlertTypes.retreiveByAbstractAlertTypeByIDatabaseAlert(databaseAlert, connection);

					if (aat != null) {
						// Passes the merged alerts that alertState holds under this type's key.
						returnString = aat.getAlertSummaryBindIDHtml(databaseAlert, (new CommonBean.Width(locale)), (new CommonBean.Height(locale)), alertState.getMergedAlertsList(aat.getKey()), connection);
					}
				}
			}
		} catch (Exception ex) {
			log.error("Unable to retrieve bindID html for alert.", ex);
		}

		return returnString;
	}
}
