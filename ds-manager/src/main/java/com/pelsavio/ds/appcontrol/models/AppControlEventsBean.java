/*
 * Drives one request of the app control events screen and exposes the results to the page through
 * getters. It reads saved administrator settings to set up the search, sorting, paging and
 * grouping, and writes any changes back. It then builds the time, host and tag filters, handles
 * saved-search commands, and queries the events over a read-uncommitted connection. The results
 * are cut to the maximum row count and get their summary fields. It either returns true with the
 * list ready for display or streams the list as a CSV export and returns false. The getters read
 * fields that stay null until processMultiLevelRequest has run.
 */
package com.pelsavio.ds.appcontrol.models;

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
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.security.Security;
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
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlEventPeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.List;

public class AppControlEventsBean extends MultiLevelModelBean implements IHostBar, IMultiColumnSearch<AppControlJSONEvent>, ITagFilter
{
	/**
	 * Null until processMultiLevelRequest selects rows; getTaggingRights reads it, so it must run
	 * after the request has been processed.
	 */
	private List<AppControlJSONEvent> list = null;
	private AdvancedSearch2<AppControlJSONEvent> search = new AdvancedSearch2<AppControlJSONEvent>(this);
	private Sorting2<AppControlJSONEvent> sorting = new Sorting2<AppControlJSONEvent>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	/**
	 * Starts as an empty filter and is replaced on each request by one built from the namespace,
	 * context and persistence setting.
	 */
	private TagFilter tagFilter = new TagFilter();
	
	/**
	 * Null until processMultiLevelRequest creates it, so getTimeRange and the date and time
	 * getters throw if called earlier.
	 */
	private TimeFilter timeFilter = null;
	
	private HostFilter hostFilter = null;
	
	/**
	 * Null until processMultiLevelRequest runs. The host list it holds feeds the search converter
	 * and the host name provider as well as the tree getters.
	 */
	private HostFilterLists hostFilterLists = null;
	
	/**
	 * Prefix for every administrator setting key of this screen, such as
	 * "appControlEvents.sortColumnName", and part of the save-search command name.
	 */
	public static final String SCREEN_SETTING_KEY = "appControlEvents.";
	public static final int DIALOG_DEFAULT_WIDTH = 800;
	public static final int DIALOG_DEFAULT_HEIGHT = 500;

	/**
	 * Returns true when the event list is ready for display and false once an export has been
	 * written to the response. Data errors are rethrown as ModelException.
	 */
	public boolean processMultiLevelRequest() throws ModelException
	{
		// An unlicensed, non-embedded screen only gets a license message; the rest of the request
		// still runs.
		if (!isFeatureLicensed() && !isEmbedded())
		{
			setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(this.locale));
		}
		// add the columns that the search supports
		AppControlEventPeer.addSearchColumnMaps(search);
		//load the number of advanced bars that exist
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
		// setup the sorting
		AppControlSortingDefinitions.setSortingForAppControlEvents(sorting);
		// setup grouping
		grouping.setLocale(this.locale);
		// Stays empty unless search persistence is enabled, so Helpers2 then starts from no saved
		// search.
		String lastSearch = "";
		if(getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
		{
			lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}
		// With no saved settings, this sorts by summaryLogDate descending, uses the configured
		// page size and applies no grouping.
		Helpers2.processRequest(
			request, sorting, paging, search, grouping, "mainTable",
			getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "summaryLogDate"),
			getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), false),
			getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
			getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), lastSearch
		);

		// Settings are written only when this request changed the sort, so plain page loads do not
		// rewrite them.
		if (sorting.isChanged())
		{
			// save the newly changed column and/or direction
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}

		if (grouping.isChanged())
		{
			// save the newly changed grouping column
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}
		
		// handle the case that we want to save the current search.
		if(getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
		{
			// Stores the search as it stands after Helpers2 applied the request, under the key
			// "appControlEvents.search".
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}
		
		// if we have the noSearch URL parameter, do not open the search pane
		if (getParameterAsBoolean("noSearch"))
		{
			search.setOpen(false);
		}

		// Built after the request has been processed. A time filter error only adds an error
		// message; the query below still runs.
		timeFilter = new TimeFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TIME_FILTER), SCREEN_SETTING_KEY);
		if (timeFilter.getLastError() != null)
			setMessage(Severity.ERROR, timeFilter.getLastError());

		hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), SCREEN_SETTING_KEY);
		hostFilterLists = getHostFilterLists(hostFilter);

		tagFilter = new TagFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TAG_FILTER), SCREEN_SETTING_KEY);

		if (isPostback())
		{
			if (isCommand("CHANGESEARCH"))
			{
				String name = getArgumentsAsString();
				applySearch(name, this.search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
			}
			else if (isCommand("SAVESEARCH" + SCREEN_SETTING_KEY))
			{
				String name = getArgumentsAsString();
				saveSearch(name, search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
			}
			else if (isCommand("DELETESEARCH"))
			{
				String name = getArgumentsAsString();
				deleteSearch(name, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
			}
		}

		// try-with-resources closes the connection on every path, including the early export
		// returns.
		try (TNConnection con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED))
		{
			boolean isExport = isCommand("EXPORT");
			int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);
			
			// cache the child hosts up front
			if (isForHost())
				getCurrentHost().cacheChildHostForCans(con);
			
			Criteria crit = new Criteria();
			
			// A maxRows of zero or less leaves the query unbounded. Otherwise one extra row is
			// fetched so the check below can tell an overflow from a result that exactly fills the
			// limit.
			if (maxRows > 0)
				crit.setMaxRows(maxRows + 1);
			
			Criteria ruleSetCriteria = new Criteria();
			// Empty criteria load every ruleset, so the search converter can match ruleset values
			// in the search.
			List<AppControlRuleset> ruleSets = AppControlRulesetPeer.doSelect(ruleSetCriteria, con);

			SearchConverter searchConverter = AppControlEventPeer.getSearchConverter(search, hostFilterLists.getHosts(), ruleSets, rm);
			searchConverter.convertSearchToDatabaseSearch(context);
			// An object search type that remains after conversion means the conversion was
			// incomplete; it is only logged and the query still runs.
			if (search.isObjectSearchType())
			{
				log.warn("Conversion of the search was not complete, this will cause simple search to perform incorrectly");
			}
			// Exports pass null paging, so they cover every matching row up to maxRows instead of
			// just the current page.
			Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);
			timeFilter.appendToCriteria(crit, "appcontrolevents", "LogDate");
			hostFilter.appendToCriteria(crit, "appcontrolevents", "HostID", hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles(), true, con);
			tagFilter.appendToCriteria(crit, "appcontrolevents", "TagSetID", con);

			boolean showTotalEventNumInSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
			// The unbounded count is requested only when the truncation message below will show
			// it.
			if (showTotalEventNumInSearch)
				crit.setCalculateUnboundedTotal(true);

			list = AppControlEventPeer.doSelect(crit, con);
			
			// Example: with maxRows 1000, up to 1001 rows are fetched. If 1001 come back, a
			// warning is set, the last row is dropped and the total is reset to 1000.
			if (maxRows > 0 && crit.getTotal() > maxRows)
			{
				if (showTotalEventNumInSearch)
				{
					setMessage(Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED.format(locale, maxRows, crit.getUnboundedTotal()));
				}
				else
				{
					setMessage(Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED_NO_TOTAL.format(locale, maxRows));
				}
				// Removes rows from the end, so the rows kept are the first ones in the selected
				// sort order.
				while (list.size() > maxRows)
				{
					list.remove(list.size() - 1);
				}
				crit.setTotal(maxRows);
			}
			
			// Runs after truncation, so host, ruleset and tag names are looked up only for rows
			// that are kept.
			AppControlEventPeer.populateSummaryFields(list, new HostNameProvider(hostFilterLists.getHosts(), con), new AppControlNameProvider(con), new TagSummaryProvider(tagFilter, true), con);

			Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, this.context);
			
			if (isExport)
			{
				try
				{
					//arguments limit the export to the listed events; no arguments exports all
					if (getArgumentsAsString().length() > 0)
					{
						List<AppControlJSONEvent> old = list;
						list = new ArrayList<AppControlJSONEvent>();
						for (AppControlJSONEvent o : old)
						{
							if (argumentsContainsLong(o.getAppControlEventID()))
							{
								list.add(o);
							}
						}
					}

					// The same encoding is named in the content type and used to write the CSV
					// bytes, so the file is decoded as it was written.
					String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
					response.setContentType("text/csv; charset=" + characterEncoding);
					addHeaderWithAttachmentFileName(rm.getString("appControlEvents.exportedFileName") + ".csv", null);
					AppControlEventPeer.toCSV(response.getOutputStream(), characterEncoding, this.locale, list);
					response.flushBuffer();
					// The export system event is saved only after the CSV has been written and
					// flushed without an exception.
					SystemEventPeer.saveEvent(AppControlPluginConstants.APP_CONTROL_EVENTS_EXPORTED, con);
				}
				catch (Exception ex)
				{
					// Export errors are handled here instead of becoming a ModelException, and the
					// method returns false just as a successful export does.
					handleExportException(ex);
					return false;
				}

				return false;
			}
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		
		return true;
	}

	public List<AppControlJSONEvent> getList()
	{
		return list;
	}

	public Sorting2<AppControlJSONEvent> getSorting()
	{
		return sorting;
	}

	@Override
	public AdvancedSearch2<AppControlJSONEvent> getSearch()
	{
		return search;
	}

	public Paging2 getPaging()
	{
		return paging;
	}
	
	public Grouping2 getGrouping()
	{
		return grouping;
	}

	@Override
	public String getSettingKey()
	{
		return SCREEN_SETTING_KEY;
	}

	public int getTimeRange()
	{
		return timeFilter.getTimeRange();
	}

	public String getFromDate()
	{
		return DateUtilities.getDate(context, timeFilter.getFrom());
	}

	public String getFromTime()
	{
		return DateUtilities.getTime(context, timeFilter.getFrom());
	}

	public String getToDate()
	{
		return DateUtilities.getDate(context, timeFilter.getTo());
	}

	public String getToTime()
	{
		return DateUtilities.getTime(context, timeFilter.getTo());
	}

	public List<SmartFolder> getSmartFolders()
	{
		return this.hostFilterLists.getSmartFolders();
	}
	
	public List<HostGroup> getHostGroups()
	{
		return this.hostFilterLists.getHostGroups();
	}
	
	public List<SecurityProfile> getSecurityProfiles()
	{
		return this.hostFilterLists.getSecurityProfiles();
	}
	
	public List<LightHost> getHosts()
	{
		return this.hostFilterLists.getHosts();
	}

	public TreeviewItem getSmartFolderTreeRoot()
	{
		return this.hostFilterLists.getSmartFolderTreeRoot();
	}

	public TreeviewItem getHostGroupTreeRoot()
	{
		return this.hostFilterLists.getHostGroupTreeRoot();
	}

	public TreeviewItem getSecurityProfileTreeRoot()
	{
		return this.hostFilterLists.getSecurityProfileTreeRoot();
	}

	public HostFilter getHostFilter()
	{
		return hostFilter;
	}

	public boolean implementsASearchConverter()
	{
		return true;
	}

	public boolean isFeatureLicensed()
	{
		return ManagerGlobals.isLicensed(AppControlPluginConstants.AC, context);
	}

	public TagFilter getTagFilter()
	{
		return this.tagFilter;
	}
	
	public String getTaggingRights(String variableName)
	{
		// Builds a JavaScript array declaration named variableName from the tag rights of the
		// events in the current list.
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, TagSecurityUtilities.getRightMap(list, context));
	}
	/**
	 * This function determines if the currently logged in user can see the
	 * App Control Events Actionable Link
	 *
	 * @return boolean
	 */
	public boolean canSeeAppControlEventActionableLink() {
		// Needs the drift view right, not a right specific to events.
		return Security.can(context, AppControlPluginConstants.APP_CONTROL_DRIFT_VIEW);
	}
}
