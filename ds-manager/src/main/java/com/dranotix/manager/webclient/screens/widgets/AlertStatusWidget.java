package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.AlertItem;
import com.dranotix.manager.core.alerts.AlertState;
import com.dranotix.manager.core.alerts.AlertStateSummary;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Also acts as its own comparator, sorting newest first. The flag read in onLoad decides which
 * fields are filled, so the getters depend on onLoad having run first.
 */
public class AlertStatusWidget extends BaseWidget implements Comparator<AlertItem> {
	private List<AlertItem> fullList = null;
	private List<AlertItem> criticalList = null;
	private List<AlertItem> warningList = null;
	private AlertStateSummary stateSummary;
	private static final int NUMBER_ALERTS = 5;
	private final static String BASE_LINK_STRING = "searchOpen=true&searchActive_0=true&searchColumn_0=alertSeverity&searchType_0=EQUAL&searchQuery_0=";
	private boolean newImplemenation = false;

	protected void onLoad() throws Exception {
		// The flag is checked per tenant, with false as the fallback, which means the list-based
		// path.
		newImplemenation = (FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.NEW_ALERT_WIDGET.getKey(), 
				this.context.getTenantInfo().getID(), false));
		if (newImplemenation) {
			onLoadNew();
		} else {
			// Load up the list(s) of critical and warning alerts.
			AlertState state = AlertUtilities.getAlertState(getHostFilter(), includeNonHost, null, false, false, rm.getLocale(), getConnection());
			fullList = AlertItem.convertList(state.getAlerts(), getConnection());
			criticalList = new ArrayList<AlertItem>();
			warningList = new ArrayList<AlertItem>();
			// Any severity other than critical counts as a warning.
			for (AlertItem item : fullList) {
				if (item.getSeverity() == AbstractAlertType.Severity.CRITICAL.getValue()) {
					criticalList.add(item);
				} else {
					warningList.add(item);
				}
			}
		}	
	}

	/**
	 * Provides the number of critical alerts
	 * 
	 * @return number of critical alerts
	 */
	public String getCriticalCount() {
		if (newImplemenation) {
			return getCriticalCountNew();
		} else {
			return getLocalizedString(criticalList.size());
		}
	}

	/**
	 * Provides the number of warning alerts
	 * 
	 * @return the number of warning alerts
	 */
	public String getWarningCount() {
		if (newImplemenation) {
			return getWarningCountNew();
		} else {
			return getLocalizedString(warningList.size());
		}
	}

	/**
	 * Provides the most recent alerts, limited to n when n is positive
	 * 
	 * @return the most recent alerts
	 */
	public List<AlertItem> getTop(int n) {
		if (newImplemenation) {
			return getTopNew(n);
		} else {
			ArrayList<AlertItem> topList = new ArrayList<AlertItem>();
			topList.addAll(fullList);

			Collections.sort(topList, this);

			// If n is zero or negative, every alert is returned, sorted.
			if (n > 0) {
				// Trims from the tail. For example, 8 alerts with n = 3 remove index 3 five times,
				// leaving the three newest.
				while (topList.size() > n) {
					topList.remove(n);
				}
			}
			return topList;
		}
	}

	/**
	 * Compares two alerts by their alert date, newest first.
	 */
	public int compare(AlertItem item1, AlertItem item2) {
		Date d1 = item1.getAlertDate();
		// An alert with no date is treated as the epoch, so it sorts after every dated alert.
		if (d1 == null) {
			d1 = new Date(0);
		}
		Date d2 = item2.getAlertDate();
		if (d2 == null) {
			d2 = new Date(0);
		}
		// The arguments are reversed so that later dates come first.
		return d2.compareTo(d1);
	}

	/**
	 * Provide a link to a filtered Alerts page showing the critical alerts.
	 */
	public String getCriticalLink() {
		// The severity value in the query comes from the core resource bundle, not from a fixed
		// constant.
		return queryForHostFilter("AlertsList", BASE_LINK_STRING + ManagerGlobals.getCoreRM(context).getString("all.alerts.critical"));
	}

	/**
	 * Provide a link to a filtered Alerts page showing the warning alerts.
	 */
	public String getWarningLink() {
		return queryForHostFilter("AlertsList", BASE_LINK_STRING + ManagerGlobals.getCoreRM(context).getString("all.alerts.warning"));
	}
	
	protected void onLoadNew() throws Exception {

		// Load up the list(s) of critical and warning alerts.
		stateSummary = AlertUtilities.buildAlertStateSummary(NUMBER_ALERTS, getHostFilter(), includeNonHost, rm.getLocale(), getConnection());
		fullList = AlertItem.convertList(stateSummary.getAllAlerts(), getConnection());
	}	
	
	public String getCriticalCountNew() {
		return getLocalizedString(stateSummary.getTotalCriticalCount());
	}

	public String getWarningCountNew() {
		return getLocalizedString(stateSummary.getTotalWarningCount());
	}
	
	public List<AlertItem> getTopNew(int n) {
		// Sorts fullList in place. The returned sublist is a view backed by it and holds at most
		// NUMBER_ALERTS items.
		Collections.sort(fullList, this);
		int returnSize = fullList.size() < NUMBER_ALERTS ? fullList.size() : NUMBER_ALERTS;
		
		return fullList.subList(0, returnSize);
		
	}

}
