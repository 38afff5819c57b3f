/*
 * Serves the flat list view of the alerts screen. Each request records this view as the chosen
 * one, restores the persisted sort, grouping and search settings, and handles an optional DISMISS
 * command. It then loads the alert items for the current host filter. prepareList fills
 * alertItemList and six maps keyed by alert ID (dismiss right and the kinds of link), which the
 * getAlert... methods render as JavaScript arrays for the page. The DISMISS branch needs
 * prepareList to run first, since it matches IDs against alertItemList and checks
 * alertDismissRights. The IHostBar getters read hostFilterLists, so they need processRequest to
 * have run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.AlertItem;
import com.dranotix.manager.core.alerts.AlertState;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Alert2Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.webclient.IHostBar;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Controller bean class for List Alerts screen.
 * 
 */
public class AlertsListBean extends ScreenBean implements IHostBar, IMultiColumnSearch {
	
	/**
	 * The bean passes itself to the search helper as its IMultiColumnSearch callback.
	 */
	private AdvancedSearch2<AlertItem> search = new AdvancedSearch2<AlertItem>(this);
	private Sorting2<AlertItem> sorting = new Sorting2<AlertItem>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	private List<AlertItem> alertItemList = null;
	private HostFilter hostFilter = null;
	private HostFilterLists hostFilterLists = null;
	/**
	 * Maps from alert item ID to a flag, filled by prepareList. Entries are only added or
	 * overwritten, never removed, so a second prepareList in the same request replaces values for
	 * IDs it sees again.
	 */
	private HashMap<Integer, Boolean> alertDismissRights = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> alertLinkedToHost = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> alertLinkedToHostGroup = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> alertLinkedToAdministrator = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> alertLinkedToAPIKey = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> alertLinkedToModule = new HashMap<Integer, Boolean>();
	/**
	 * Prefix for this screen's administrator setting keys, such as "alertsList.sortColumnName";
	 * getSettingKey also returns it.
	 */
	public static final String SCREEN_SETTING_KEY = "alertsList.";

	/** Last processed alert ID */
	private long processedID = 0;

	@Override
	public boolean processRequest() throws ModelException {
		// Stores 1 under "alerts.viewIndex" to record the list view; the summary bean stores 0
		// under the same key.
		setAdministratorSettingAsInt(new AdminSettingKey(namespace, "alerts.viewIndex"), 1);

		// set up instructions for sorting, paging and advanced search
		search.addSearchColumnMap("alertSeverity");
		search.addSearchColumnMap("alertType");
		search.addSearchColumnMap("alertTarget");
		search.addSearchColumnMap("alertDetail");
		search.setNumberOfAdvancedSearchBars(1);
		SortingDefinitions.setSortingForAlertItem(sorting);
		// Uses the same namespace and "alerts." prefix that the summary bean passes to its
		// HostFilter.
		hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), "alerts.");
		hostFilterLists = getHostFilterLists(hostFilter, true);

		// process request for sorting, paging and advanced search
		grouping.setLocale(locale);
		// Stays empty unless advanced search persistence is on, so Helpers2 gets no saved search
		// to restore.
		String lastSearch = "";
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
			lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}
		// With no saved settings the defaults are: sort by alertTime with sortAsc false, page size
		// from the platform setting, and grouping by "" (none).
		Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(namespace,
				SCREEN_SETTING_KEY + "sortColumnName"), "alertTime"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace,
				SCREEN_SETTING_KEY + "sortAsc"), false), getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(
				new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), lastSearch);
		// The sort and grouping choices are written back only when this request changed them.
		if (sorting.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}
		if (grouping.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}

		// process request (mostly specific to this screen)
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}

		// DISMISS arguments are alert item IDs. The list is loaded first so that alertItemList and
		// alertDismissRights reflect current data before any rights check.
		if (isCommand("DISMISS")) {
			prepareList();
			Integer[] ids = getArgumentsAsIntegers();
			ArrayList<Integer> idsList = new ArrayList<Integer>();
			for (Integer id : ids) {
				idsList.add(id);
			}
			try {
				// An ID not found in the loaded list is skipped silently. An item whose right is
				// missing or false throws, which stops the loop, so items dismissed before it stay
				// dismissed and later ones are not processed.
				for (Integer id : ids) {
					for (AlertItem item : alertItemList) {
						if (item.getID().equals(id)) {
							Boolean hasRight = alertDismissRights.get(item.getID());
							if (hasRight == null || hasRight == false) {
								throw new Exception("Has no right to dismiss alert.");
							}
							// For host-linked alerts only this item's single Alert2Host row is
							// dismissed; other alert types are dismissed as a whole.
							if (item.getAbstractAlertType().isLinkedToHosts()) {
								ArrayList<Alert2Host> a2h = new ArrayList<Alert2Host>();
								a2h.add(item.getA2H());
								AlertUtilities.dismissAlertForAlertHosts(item.getAlert(), a2h, context, false);
							}
							else {
								AlertUtilities.dismissAlert(item.getAlert(), context);
							}
							break;
						}
					}
				}
				// Reached only when every requested dismissal succeeded.
				Alerts.inlineUpdate(context);
			} catch (Exception ex) {
				log.error("Error unable to perform operation: ", ex);
				// Any failure, including a missing right, is logged and shown as the generic
				// unable-to-perform error.
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
			}
			// Runs whether or not the dismissal failed.
			onloadRefreshStatus();
		}
		// Loads again so the page shows the state after any dismissal.
		prepareList();
		return true;
	}

	/**
	 * Loads the alert items for the current host filter, fills the per-ID flag maps, and hands the
	 * list to Helpers2.postSelect with the sort, paging, search and grouping helpers.
	 */
	private void prepareList() throws ModelException {
		TNConnection connection = null;
		try {
			// processedID is read before the alerts are selected.
			processedID = AlertUtilities.getLastProcessedID(context);

			connection = context.beginConnection();

			// non-host alerts are only included for filter types 0 and 4
			boolean includeNonHost = canViewNonHost();
			// For example, with filter type 2 non-host alerts are excluded even when
			// canViewNonHost() is true.
			if (hostFilter.getType() != 0 && hostFilter.getType() != 4) {
				includeNonHost = false;
			}

			Criteria crit = new Criteria();
			// crit is not passed to the alert query; only its total, set below from the full item
			// count, goes with it to postSelect.
			Helpers2.preSelect(crit, sorting, paging, search, grouping);
			// select list of alerts
			AlertState state = AlertUtilities.getAlertState(hostFilter, includeNonHost, null, true, false, locale, connection);

			// build list of alert items from selected alert list
			alertItemList = AlertItem.convertList(state.getAlerts(), connection);
			
			// get set of API key IDs, excluding microservice API keys
			Set<Integer> apiKeyIDs = new HashSet<Integer>();
			// API key administrators other than microservice keys, collected into apiKeyIDs.
			Criteria criteria = new Criteria().where(Administrator.getAPIKeyWhere()).and(Administrator.getNotMicroserviceAPIKeyWhere());
			List<Administrator> apiKeyList = AdministratorPeer.doSelect(criteria, connection);
			for (Administrator apiKey : apiKeyList) {
				apiKeyIDs.add(apiKey.getAdministratorID());
			}
			
			// An item counts as linked to an API key only when its A2A link has a non-null
			// administrator ID that is in apiKeyIDs, so a link to a microservice key or an
			// ordinary administrator gives false.
			for (AlertItem item : alertItemList) {
				alertDismissRights.put(item.getID(), item.getDismissable());
				alertLinkedToHost.put(item.getID(), item.getLinkedToHost());
				alertLinkedToHostGroup.put(item.getID(), item.getLinkedToHostGroup());
				alertLinkedToAdministrator.put(item.getID(), item.getLinkedToAdministrator());
				// whether or not the Alert is linked to an API Key
				alertLinkedToAPIKey.put(item.getID(), item.getA2A() != null && item.getA2A().getAdministratorID() != null && apiKeyIDs.contains(item.getA2A().getAdministratorID()));
				alertLinkedToModule.put(item.getID(), item.getLinkedToModule());
			}
			crit.setTotal(alertItemList.size());
			Helpers2.postSelect(alertItemList, crit, sorting, paging, search, grouping, context);
		} catch (Exception ex) {
			// Any failure, including one from the dismiss rights lookup tables or the queries,
			// reaches the caller as a ModelException.
			throw new ModelException("Error loading data", ex);
		} finally {
			// Runs even on failure; connection is still null if the failure came before
			// beginConnection, for example in getLastProcessedID.
			context.close(connection);
		}

	}

	public List<AlertItem> getList() {
		return alertItemList;
	}

	public Sorting2<AlertItem> getSorting() {
		return sorting;
	}

	public AdvancedSearch2<AlertItem> getSearch() {
		return search;
	}

	public Paging2 getPaging() {
		return paging;
	}

	public Grouping2 getGrouping() {
		return grouping;
	}

	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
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

	/**
	 * Renders the map as JavaScript array source under variableName. This and the getters below
	 * are empty until prepareList has run.
	 */
	public String getAlertDismissRights(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, alertDismissRights);
	}

	public String getAlertLinkedToHost(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, alertLinkedToHost);
	}

	public String getAlertLinkedToHostGroup(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, alertLinkedToHostGroup);
	}

	public String getAlertLinkedToAdministrator(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, alertLinkedToAdministrator);
	}

	public String getAlertLinkedToAPIKey(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, alertLinkedToAPIKey);
	}
	
	public String getAlertLinkedToModule(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, alertLinkedToModule);
	}

	/**
	 * Returns false, so no search converter is provided.
	 */
	public boolean implementsASearchConverter() {
		return false;
	}
	
	/**
	 * ID read by the last prepareList; 0 before any load.
	 */
	public long getProcessedID() {
		return processedID;
	}
}
