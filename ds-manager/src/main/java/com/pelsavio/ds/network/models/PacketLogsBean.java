/*
 * Backs the packet logs list screen, turning each request into one filtered database query whose
 * rows are either kept for rendering or streamed as CSV. processMultiLevelRequest works in a fixed
 * order. It posts a license notice, sets up search, sorting and grouping, and feeds the request
 * and saved administrator settings through Helpers2.processRequest. It then persists whatever
 * changed, builds the time, host and tag filters, and handles saved-search commands. Finally it
 * runs the query on a read-uncommitted connection that is closed in finally. It returns true to
 * render the page and false after an export or a handled export failure. The remaining getters
 * expose the state that method leaves in the fields.
 */
package com.pelsavio.ds.network.models;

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
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilterPeer;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.util.FirewallNameProvider;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class PacketLogsBean extends MultiLevelModelBean implements IHostBar, IMultiColumnSearch<PacketLogJSONEvent>, ITagFilter
{
	private List<PacketLogJSONEvent> list = null;
	private AdvancedSearch2<PacketLogJSONEvent> search = new AdvancedSearch2<>(this);
	private Sorting2<PacketLogJSONEvent> sorting = new Sorting2<>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	private TagFilter tagFilter = new TagFilter(); 
	private String whoisIP = "";
	private TimeFilter timeFilter = null;
	private HostFilter hostFilter = null;
	private HostFilterLists hostFilterLists = null;
	
	public static final String SCREEN_SETTING_KEY = "packetLogs.";
	
	public static final int DIALOG_DEFAULT_WIDTH = 800;
	public static final int DIALOG_DEFAULT_HEIGHT = 500;
  
	/** {@inheritDoc} */
	@Override
	public boolean processMultiLevelRequest() throws ModelException
	{
		// An unlicensed feature only produces a license message, and only when the screen is not
		// embedded; the query below still runs.
		if (!isFeatureLicensed())
		{
			if ( !isEmbedded() )
			{
				setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
			}
		}
		// Column maps, the search bar count and the sort definitions are set before
		// Helpers2.processRequest reads the request into these helpers. Its defaults are sorting
		// by summaryLogDate descending (sortAsc false) and no grouping ("").
		PacketLogPeer.addSearchColumnMaps(search);
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
		NetworkSortingDefinitions.setSortingForPacketLogs(sorting);
		grouping.setLocale(locale);
  
		// The saved search is restored only when PERSIST_ADVANCED_SEARCH is on; otherwise an empty
		// string is passed.
		String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : ""; 
		Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "summaryLogDate"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), false), getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), lastSearch);
		// Sort and grouping settings are written back only when the request changed them.
		if (sorting.isChanged())
		{
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}
		if (grouping.isChanged())
		{
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
		{
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}

		if (getParameterAsBoolean("noSearch"))
		{
			search.setOpen(false);
		}

		// The filters are rebuilt on every request. A time filter error becomes an error message
		// but does not stop the query.
		timeFilter = new TimeFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TIME_FILTER), SCREEN_SETTING_KEY);
		if (timeFilter.getLastError() != null)
		{
			setMessage(ScreenBean.Severity.ERROR, timeFilter.getLastError());
		}
		hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), SCREEN_SETTING_KEY);
		// These lists are reused later for the search converter's hosts, the host filter's groups
		// and profiles, and the host name provider.
		hostFilterLists = getHostFilterLists(hostFilter);

		tagFilter = new TagFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TAG_FILTER), SCREEN_SETTING_KEY);

		if (isPostback())
		{
			if (isCommand("CHANGESEARCH"))
			{
				String name = getArgumentsAsString();
				applySearch(name, search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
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
			else if (isCommand("DISMISS-CAN-SEE-FIREWALL-EVENTS-NOTICE"))
			{
				dismissCanSeeFirewallEventsNotice();
			}
		}

		TNConnection con = null;
		try
		{
			con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);


			// For exports, null is passed as paging to preSelect and postSelect, so the result is
			// not cut to the current page.
			boolean isExport = isCommand("EXPORT");
			int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);

			if (isForHost())
			{
				getCurrentHost().cacheChildHostForCans(con);
			}
			whoisIP = Settings.loadSystemSetting(SystemSettingEditable.whoisIP, con).getValueAsString(); 
			Criteria crit = new Criteria();
			// One extra row is fetched to detect more matches than allowed. With maxRows 1000, up
			// to 1001 rows come back; a total above 1000 triggers the warning and the trim below.
			// A value of zero or less sets no row limit.
			if (maxRows > 0)
			{
				crit.setMaxRows(maxRows + 1);
			}
			Criteria filterCriteria = new Criteria();
			// All packet filters are loaded with an empty Criteria so the converter can resolve
			// filter references in the search.
			List<LightPacketFilter> filters = LightPacketFilterPeer.doSelect(filterCriteria, con);
			SearchConverter converter = PacketLogPeer.getSearchConverter(search, filters, hostFilterLists.getHosts(), rm);
			converter.convertSearchToDatabaseSearch(context);
			// A search still of object type after conversion is only logged; the query runs
			// anyway.
			if (search.isObjectSearchType())
			{
				log.warn("Conversion of the search was not complete, this will cause simple search to perform incorrectly");
			}
			Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);
			// Each filter adds its own condition on one packetlogs column: LogDate for time,
			// HostID for host, TagSetID for tags.
			timeFilter.appendToCriteria(crit, "packetlogs", "LogDate");

			hostFilter.appendToCriteria(crit, "packetlogs", "HostID", hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles(), true, con);

			tagFilter.appendToCriteria(crit, "packetlogs", "TagSetID", con);
			boolean showTotalEventNumInSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
			// The unbounded total is requested only when the setting asks for it, because only the
			// truncation message with a total uses it.
			if (showTotalEventNumInSearch)
			{
				crit.setCalculateUnboundedTotal(true);
			}

			list = PacketLogPeer.doSelect(crit, con);
			if (maxRows > 0 && crit.getTotal() > maxRows)
			{  //  report the truncation and trim the extra row
				// Removes the extra row (or rows) and sets the total to maxRows, so postSelect
				// sees a count that matches the trimmed list.
				if (showTotalEventNumInSearch)
				{
					setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED.format(locale, maxRows, crit.getUnboundedTotal()));
				}
				else
				{
					setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED_NO_TOTAL.format(locale, maxRows));
				}
				while (list.size() > maxRows)
				{
					list.remove(list.size() - 1);
				}
				crit.setTotal(maxRows);
			}
			// Summary fields are filled after trimming, so only rows that are kept get names and
			// tag summaries.
			PacketLogPeer.populateSummaryFields(list, new HostNameProvider(hostFilterLists.getHosts(), con), new FirewallNameProvider(con), new TagSummaryProvider(tagFilter, true), con);
			Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);
			if (!isExport)
			{
				return true;
			}
			else
			{
				try
				{
					// Non-empty arguments restrict the export to the listed packet log IDs; empty
					// arguments export the whole result.
					if (getArgumentsAsString().length() > 0)
					{
						List<PacketLogJSONEvent> old = list;
						list = new ArrayList<PacketLogJSONEvent>();
						for (PacketLogJSONEvent o : old)
						{
							if (argumentsContainsLong(o.getPacketLogID()))
							{
								list.add(o);
							}
						}
					}

					// The content-type header and toCSV take the character set from the same
					// setting, so the declared charset matches the bytes written.
					String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
					response.setContentType("text/csv; charset=" + characterEncoding);
					addHeaderWithAttachmentFileName(rm.getString(SCREEN_SETTING_KEY + "exportedFileName") + ".csv", null);
					
					PacketLogPeer.toCSV(response.getOutputStream(), characterEncoding, locale, list, con);

					response.flushBuffer();
					// The export event is saved only after the CSV has been written and flushed.
					// false is returned because the response is already complete.
					SystemEventPeer.saveEvent(NetworkPluginConstants.PACKET_LOGS_EXPORTED, con);
					return false;
				}
				catch (Exception ex)
				{
					// If handleExportException returns, control leaves the try, the connection is
					// closed in finally, and the method returns false.
					handleExportException(ex);
				}
			}
		}
		catch (Exception ex)
		{
			// Any other failure, including one from the query, is wrapped in a ModelException with
			// the text "Error loading data".
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(con);
		}
		return false;
	}

	public List<PacketLogJSONEvent> getList()
	{
		return list;
	}

	public Sorting2<PacketLogJSONEvent> getSorting()
	{
		return sorting;
	}
	@Override
	public AdvancedSearch2<PacketLogJSONEvent> getSearch()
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

	public String getWhoisIP()
	{
		return whoisIP;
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
		return hostFilterLists.getSmartFolders();
	}

	public List<HostGroup> getHostGroups()
	{
		return hostFilterLists.getHostGroups();
	}

	public List<SecurityProfile> getSecurityProfiles()
	{
		return hostFilterLists.getSecurityProfiles();
	}

	public List<LightHost> getHosts()
	{
		return hostFilterLists.getHosts();
	}

	public TreeviewItem getSmartFolderTreeRoot()
	{
		return hostFilterLists.getSmartFolderTreeRoot();
	}

	public TreeviewItem getHostGroupTreeRoot()
	{
		return hostFilterLists.getHostGroupTreeRoot();
	}

	public TreeviewItem getSecurityProfileTreeRoot()
	{
		return hostFilterLists.getSecurityProfileTreeRoot();
	}

	public HostFilter getHostFilter()
	{
		return hostFilter;
	}

	/** {@inheritDoc} */
	@Override
	public boolean implementsASearchConverter()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override

	public boolean isFeatureLicensed()
	{
		return ManagerGlobals.isLicensed(NetworkPluginConstants.FW, context);
	}

	/**
	 * @return the tagFilter
	 */
	public TagFilter getTagFilter()
	{
		return tagFilter;
	}

	/**
	 * Gets the javascript that tells the tagging screens which rights apply to the packetlogs
	 * @return javascript assigning the rights map to the given variable
	 */
	public String getTaggingRights(String variableName)
	{
		// Builds the rights map from the rows loaded by the last request and renders it as a
		// JavaScript array assigned to variableName.
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, TagSecurityUtilities.getRightMap(list, context));
	}


	public boolean needToDisplayCanSeeFirewallEventsNotice()
	{
		// The notice stays visible until the DISMISS-CAN-SEE-FIREWALL-EVENTS-NOTICE postback sets
		// this same key to false.
		return getAdminBoolean(SCREEN_SETTING_KEY + "oneTime.canSeeFirewallEventsNotice.visible");
	}

	private void dismissCanSeeFirewallEventsNotice()
	{
		setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "oneTime.canSeeFirewallEventsNotice.visible"), false);
	}

	public boolean isEnableWhoIsFeatureAndWhoisIPNotEmpty() {
		// The whois link needs both a non-empty whois IP setting and the tenant's feature flag,
		// which defaults to false. whoisIP starts as "" until processMultiLevelRequest loads it.
		return !this.getWhoisIP().isEmpty() && FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.ENABLE_WHOIS_FEATURE.getKey(), context.getTenantInfo().getID(), false);
	}
}
