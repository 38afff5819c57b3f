/*
 * Builds the integrity events screen: processMultiLevelRequest restores sort, grouping, paging and
 * search state from the request and from saved administrator settings, builds time, host and tag
 * filters, then queries integrity events over one database connection. The result is capped at the
 * configured row limit, given summary fields and either left in list for the page or streamed out
 * as a CSV export. The getters below expose that state to the view, so they are meant to be read
 * after processMultiLevelRequest has run; the filter fields start null.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.tagging.TagSecurityUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.IHostBar;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.ITagFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRulePeer;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * POJO (plain old java object) class that handles the integrity events screen<br>
 * <br>
 *
 * @see com.dranotix.commoncore.util.ScriptingUtilities
 * @see com.dranotix.commoncore.webclient.helpers.AdvancedSearch2
 * @see com.dranotix.commoncore.webclient.helpers.Grouping2
 * @see com.dranotix.commoncore.webclient.helpers.Helpers2
 * @see com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch
 * @see com.dranotix.commoncore.webclient.helpers.Paging2
 * @see com.dranotix.commoncore.webclient.helpers.Sorting2
 * @see com.dranotix.manager.core.ManagerGlobals
 * @see com.dranotix.manager.core.db.HostGroup
 * @see com.dranotix.manager.core.db.SearchConverter
 * @see com.dranotix.manager.core.db.SecurityProfile
 * @see com.dranotix.manager.core.db.SmartFolder
 * @see com.dranotix.manager.core.db.SystemEvent
 * @see com.dranotix.manager.core.db.SystemEventPeer
 * @see com.dranotix.manager.core.db.settings.Settings
 * @see com.dranotix.manager.core.db.settings.SystemSettingEditable
 * @see com.dranotix.manager.core.db.settings.SystemSettingHidden
 * @see com.dranotix.manager.core.db.view.LightHost
 * @see com.dranotix.manager.core.tagging.TagFilter
 * @see com.dranotix.manager.core.tagging.TagSecurityUtilities
 * @see com.dranotix.manager.core.tagging.TagSummaryProvider
 * @see com.dranotix.manager.core.util.HostFilter
 * @see com.dranotix.manager.core.util.HostFilterLists
 * @see com.dranotix.manager.core.util.HostNameProvider
 * @see com.dranotix.manager.core.util.TimeFilter
 * @see com.dranotix.manager.webclient.IHostBar
 * @see com.dranotix.manager.webclient.MultiLevelModelBean
 * @see com.dranotix.manager.webclient.ScreenBean.Severity
 * @see com.dranotix.manager.webclient.ScreenBean
 * @see com.dranotix.manager.webclient.screens.ITagFilter
 * @see com.dranotix.persistence1.Criteria
 * @see com.dranotix.persistence1.util.EnumIsolationLevel
 * @see com.dranotix.ui1.TreeviewItem
 * @see com.pelsavio.ds.integrity.IntegrityPluginConstants
 * @see com.pelsavio.ds.integrity.db.IntegrityEventPeer
 * @see com.pelsavio.ds.integrity.db.view.LightIntegrityRulePeer
 * @see com.pelsavio.ds.integrity.events.IntegrityJSONEvent
 * @see com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider
 * @see com.pelsavio.ds.platform.objects.AdminSettingKey
 * @see com.pelsavio.ds.platform.objects.PlatformResources
 * @see com.pelsavio.ds.platform.objects.PlatformSettingsKeys
 * @see com.pelsavio.ds.platform.objects.mt.TNConnection
 */
public class IntegrityEventsBean extends MultiLevelModelBean implements IHostBar, IMultiColumnSearch<IntegrityJSONEvent>, ITagFilter {

	/**
	 * Null until processMultiLevelRequest selects rows; getTaggingRights passes this to
	 * TagSecurityUtilities, so calling it earlier hands over null.
	 */
	private List<IntegrityJSONEvent> list = null;

	/**
	 * The search is given this bean as its IMultiColumnSearch, so it can reach getSearch and
	 * getSettingKey.
	 */
	private AdvancedSearch2<IntegrityJSONEvent> search = new AdvancedSearch2<IntegrityJSONEvent>(this);
	private Sorting2<IntegrityJSONEvent> sorting = new Sorting2<IntegrityJSONEvent>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	
	/**
	 * Replaced by a request-specific filter on every processMultiLevelRequest call; this initial
	 * instance only serves callers that run before that.
	 */
	private TagFilter tagFilter = new TagFilter();
	
	/**
	 * Maps each loaded rule ID to true; entries are only added, never removed, and
	 * getRuleIsViewable turns the map into a JavaScript array.
	 */
	private HashMap<Integer, Boolean> ruleIsViewable = new HashMap<Integer, Boolean>();

	/**
	 * The three filter fields stay null until processMultiLevelRequest builds them, so the time
	 * and host getters throw NullPointerException if called first.
	 */
	private TimeFilter timeFilter = null;
	private HostFilter hostFilter = null;
	private HostFilterLists hostFilterLists = null;

	/**
	 * Prefix for every persisted setting key of this screen, e.g. "integrityEvents." + "sortAsc"
	 * gives "integrityEvents.sortAsc".
	 */
	public static final String SCREEN_SETTING_KEY = "integrityEvents.";
	public static final int DIALOG_DEFAULT_WIDTH = 800;
	public static final int DIALOG_DEFAULT_HEIGHT = 500;
	
	/**
	 * Returns true when the page should be rendered from list, and false when the response was
	 * taken over by a CSV export, including a failed export. The licence check only sets a
	 * message; processing still continues.
	 */
	public boolean processMultiLevelRequest() throws ModelException {
		// check if feature is licensed
	    if (!isFeatureLicensed() && !isEmbedded()) {
        	setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
        }
	    
		// Column maps are registered before Helpers2.processRequest so that search columns in the
		// request can be resolved.
		IntegrityEventPeer.addSearchColumnMaps(search);

		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));

		IntegritySortingDefinitions.setSortingForIntegrityEvents(sorting);

		grouping.setLocale(locale);

		// The last search is restored only when persisting advanced search is on; otherwise
		// processing starts from an empty string.
		String lastSearch = (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : "";
		// Defaults when nothing is saved: sort by summaryLogDate descending (false), the
		// administrator page size and no grouping column.
		Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable",
			getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "summaryLogDate"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), false),
			getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), lastSearch );

		// Sort and grouping choices are written back only when the request changed them, which
		// avoids rewriting the settings on every call.
		if (sorting.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}

		if (grouping.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}

		// With persistence on, the current search is saved on every request, so it is what the
		// next visit restores at 135.
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}

		if (getParameterAsBoolean("noSearch")) {
			search.setOpen(false);
		}

		// Each filter reads its own request or saved state under the same key prefix; a bad time
		// input is shown as an error message, not thrown.
		timeFilter = new TimeFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TIME_FILTER), SCREEN_SETTING_KEY);
		if (timeFilter.getLastError() != null) {
			setMessage(Severity.ERROR, timeFilter.getLastError());
		}

		hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), SCREEN_SETTING_KEY);
		// These lists feed the host filter criteria, the search converter and the host, group and
		// profile getters below.
		hostFilterLists = getHostFilterLists(hostFilter);
		
		tagFilter = new TagFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TAG_FILTER), SCREEN_SETTING_KEY);

		// Commands run after the filters exist; the save command carries the prefix, so it must
		// arrive as "SAVESEARCHintegrityEvents.".
		if (isPostback()) {
			if (isCommand("RESETPAGING")) {
				paging.resetFrom();
			} else if (isCommand("CHANGESEARCH")) {
				String name = getArgumentsAsString();
				applySearch(name, search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
			} else if (isCommand("SAVESEARCH"+SCREEN_SETTING_KEY)) {
				String name = getArgumentsAsString();
				saveSearch(name, search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
			} else if (isCommand("DELETESEARCH")) {
				String name = getArgumentsAsString();
				deleteSearch(name, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
			}
		}

		// Declared outside the try so the finally block can close it on every path, including both
		// returns.
		TNConnection con = null;
		try {
			boolean isExport = isCommand("EXPORT");

			int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);

			con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
			// When the screen is scoped to one host, that host's child hosts are cached on this
			// connection before any host filtering.
			if ( isForHost() ){
				getCurrentHost().cacheChildHostForCans(con);
			}

			Criteria crit = new Criteria();
			// One extra row is requested to detect overflow: with maxRows 1000 up to 1001 rows
			// come back, and a total of 1001 triggers the truncation warning below. A value of
			// zero or less means no limit.
			if (maxRows > 0) {
				crit.setMaxRows(maxRows + 1);
			}

			// An empty criteria loads every rule; the same list drives search conversion and the
			// ruleIsViewable map.
			Criteria ruleCriteria = new Criteria();
			List<LightIntegrityRule> rules = LightIntegrityRulePeer.doSelect(ruleCriteria,con);
			SearchConverter searchConverter = IntegrityEventPeer.getSearchConverter(search, hostFilterLists.getHosts(), rules,rm);
			searchConverter.convertSearchToDatabaseSearch(context);
			// An incomplete conversion is only logged; the query still runs with whatever the
			// converter produced.
			if (search.isObjectSearchType()) {
				log.warn("Conversion of the search was not complete, this will cause simple search to perform incorrectly");
			}
			// Exports pass null paging so every matching row up to the row limit is selected, not
			// just the current page.
			Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);

			// The three filters add conditions on the integrityevents columns LogDate, HostID and
			// TagSetID to the same criteria.
			timeFilter.appendToCriteria(crit, "integrityevents", "LogDate");

			hostFilter.appendToCriteria(crit, "integrityevents", "HostID", hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles(), true, con);
			
			tagFilter.appendToCriteria(crit, "integrityevents", "TagSetID", con);
			
			// The unbounded total is computed only when it will be shown, and only then can the
			// warning quote it.
			boolean showTotalEventNumInSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
			if (showTotalEventNumInSearch) {
				crit.setCalculateUnboundedTotal(true);
			}
			
			list = IntegrityEventPeer.doSelect(crit, con);

			if (maxRows > 0 && crit.getTotal() > maxRows) {
				if (showTotalEventNumInSearch) {
					setMessage(Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED.format(locale, new Object[]{maxRows, crit.getUnboundedTotal()}));
				} else {
					setMessage(Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED_NO_TOTAL.format(locale, new Object[]{maxRows}));
				}

				// Trailing rows are dropped until exactly maxRows remain, e.g. 1001 becomes 1000,
				// and the total is reset so paging counts the capped set.
				while (list.size() > maxRows) {
					list.remove(list.size() - 1);
				}
				crit.setTotal(maxRows);	
			}	

			// Every rule loaded at 199 is marked viewable.
			for(LightIntegrityRule rule: rules)
			{
				ruleIsViewable.put(rule.getIntegrityRuleID(), true);
			}

			// Summary fields are filled after truncation, so the name and tag lookups run only for
			// the rows that are kept.
			IntegrityEventPeer.populateSummaryFields(list, locale, new HostNameProvider(hostFilterLists.getHosts(), con), new IntegrityMonitoringNameProvider(con), new TagSummaryProvider(tagFilter, true), isExport, con);

			// Post-processing runs last, on the capped list with summaries in place; an export
			// again passes null paging.
			Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

			if (!isExport) {
				return true;
			}

			try {
				// Export arguments carry selected event IDs: only listed events are kept, while
				// empty arguments export the whole list.
				if (getArgumentsAsString().length() > 0) {
					List<IntegrityJSONEvent> old = list;
					list = new ArrayList<IntegrityJSONEvent>();
					for (IntegrityJSONEvent o : old) {
						if (argumentsContainsLong(o.getIntegrityEventID())) {
							list.add(o);
						}
					}
				}

				// One encoding setting is used for both the Content-Type charset and the CSV
				// writer, so the bytes match the declared charset.
				String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
				response.setContentType("text/csv; charset=" + characterEncoding);
				addHeaderWithAttachmentFileName(rm.getString("integrityEvents.exportedFileName") + ".csv", null);

				IntegrityEventPeer.toCSV(response.getOutputStream(), characterEncoding, locale, list);

				response.flushBuffer();

				// The export is recorded as a system event only after the CSV has been flushed.
				SystemEventPeer.saveEvent(SystemEvent.Type.EVENTS_EXPORTED, con);

				return false;
			} catch (Exception ex) {
				handleExportException(ex);
				return false;
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(con);
		}
	}

	public List<IntegrityJSONEvent> getList() {
		return list;
	}

	public Sorting2<IntegrityJSONEvent> getSorting() {
		return sorting;
	}

	@Override
	public AdvancedSearch2<IntegrityJSONEvent> getSearch() {
		return search;
	}

	public Paging2 getPaging() {
		return paging;
	}

	public Grouping2 getGrouping() {
		return grouping;
	}

	@Override
	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}

	/**
	 * These getters read the timeFilter built during processMultiLevelRequest and format its
	 * bounds with the context's date and time settings.
	 */
	public int getTimeRange() {
		return timeFilter.getTimeRange();
	}

	public String getFromDate() {
		return DateUtilities.getDate(context, timeFilter.getFrom());
	}

	public String getFromTime() {
		return DateUtilities.getTime(context, timeFilter.getFrom());
	}
	public String getToDate() {
		return DateUtilities.getDate(context, timeFilter.getTo());
	}
	public String getToTime() {
		return DateUtilities.getTime(context, timeFilter.getTo());
	}

	/**
	 * Each of the following getters forwards to hostFilterLists and needs processMultiLevelRequest
	 * to have set it.
	 */
	public List<SmartFolder> getSmartFolders(){
		return hostFilterLists.getSmartFolders();
	}

	public List<HostGroup> getHostGroups(){
		return hostFilterLists.getHostGroups();
	}

	public List<SecurityProfile> getSecurityProfiles(){
		return hostFilterLists.getSecurityProfiles();
	}

	public List<LightHost> getHosts(){
		return hostFilterLists.getHosts();
	}

	public TreeviewItem getSmartFolderTreeRoot(){
		return hostFilterLists.getSmartFolderTreeRoot();
	}

	public TreeviewItem getHostGroupTreeRoot(){
		return hostFilterLists.getHostGroupTreeRoot();
	}

	public TreeviewItem getSecurityProfileTreeRoot(){
		return hostFilterLists.getSecurityProfileTreeRoot();
	}


	public HostFilter getHostFilter(){
		return hostFilter;
	}

	/**
	 * Renders ruleIsViewable as a JavaScript array assignment to variableName for the page script.
	 */
	public String getRuleIsViewable(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, ruleIsViewable);
	}

	/**
	 * Always true, in line with processMultiLevelRequest converting searches through a
	 * SearchConverter.
	 */
	public boolean implementsASearchConverter(){
		return true;
	}

	/**
	 * Checked against the IM licence constant; processMultiLevelRequest also skips the warning
	 * when the screen is embedded.
	 */
	public boolean isFeatureLicensed(){
		return ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context);
	}
	
	public TagFilter getTagFilter(){
		return this.tagFilter;
	}
	
	/**
	 * Rights are computed from the current list, so the result reflects the rows selected by the
	 * last processMultiLevelRequest call.
	 */
	public String getTaggingRights( String variableNameForJavascript ) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableNameForJavascript,TagSecurityUtilities.getRightMap(list,context));
	}
}
