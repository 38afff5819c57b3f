/*
 * Serves the system events screen. processRequest first restores and saves sort, group, page and
 * search state from the request and the administrator's settings. It then builds the time, host
 * and tag filters and runs the postback commands. Finally it builds one Criteria and selects
 * events on a read-uncommitted connection that the finally block closes. On an EXPORT command it
 * writes the rows as CSV to the response and returns false; otherwise it returns true and the page
 * reads the results through the getters. The getters depend on fields that processRequest fills,
 * so they are only usable after it has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.tagging.TagSecurityUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.IHostBar;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.cloud.amazon.AmazonDetectiveUtilities;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class EventsBean extends ScreenBean implements IHostBar, IMultiColumnSearch, ITagFilter
{
	/**
	 * Stays null until processRequest selects events; getTaggingRights and the getter hand this
	 * list on as it is.
	 */
	private List<SystemEvent> list = null;
	/**
	 * Created only when the Amazon Detective flag is on and the request is not an export, so it is
	 * null in every other case.
	 */
	private ArrayList<String> amazonDetectiveLinks = null;
	private AdvancedSearch2<SystemEvent> search = new AdvancedSearch2<SystemEvent>(this);
	private Sorting2<SystemEvent> sorting = new Sorting2<SystemEvent>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	private TagFilter tagFilter = new TagFilter();
	/**
	 * These three stay null until processRequest builds them, and the getters that use them throw
	 * before that.
	 */
	private TimeFilter timeFilter = null;
	private HostFilter hostFilter = null;
	private HostFilterLists hostFilterLists = null;
	private boolean amazonDetectiveEnabled = false;

	/**
	 * Prefix for every administrator setting key this screen stores, e.g. "events." +
	 * "sortColumnName" gives "events.sortColumnName"; it also forms the "SAVESEARCHevents."
	 * command name.
	 */
	public static final String SCREEN_SETTING_KEY = "events.";
	public static final int DIALOG_DEFAULT_WIDTH = 800;
	public static final int DIALOG_DEFAULT_HEIGHT = 500;

	@Override
	public boolean processRequest() throws ModelException
	{

		// The search columns and default column are registered before Helpers2.processRequest
		// parses the request against them.
		SystemEventPeer.addSearchColumnMaps(search);
		search.setDefaultColumn("title");
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
		SortingDefinitions.setSortingForSystemEvents(sorting);
		grouping.setLocale(locale);

		// The last saved search is restored only when the persist-search setting is on; otherwise
		// an empty string is passed as the starting search.
		String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : "";
		// The defaults used when nothing is stored are: sort by summaryTime descending (sortAsc
		// false), the administrator's page size, and no grouping column.
		Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable",
				getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "summaryTime"),
				getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), false),
				getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
				getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
				lastSearch);
		// Settings are written only when the request changed them, so the stored values are not
		// rewritten on every request.
		if (sorting.isChanged())
		{
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}
		if (grouping.isChanged())
		{
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}

		// The current search is written back on each request so the next visit can restore it
		// through lastSearch.
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
        {
            saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }
		if (getParameterAsBoolean("noSearch"))
		{
			search.setOpen(false);
		}

		timeFilter = new TimeFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TIME_FILTER), SCREEN_SETTING_KEY);
		// A time filter error is shown to the user, but the events are still loaded.
		if (timeFilter.getLastError() != null)
		{
			setMessage(Severity.ERROR, timeFilter.getLastError());
		}

		hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), SCREEN_SETTING_KEY);
		hostFilterLists = getHostFilterLists(hostFilter, true);

		tagFilter = new TagFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TAG_FILTER), SCREEN_SETTING_KEY);

		// Only postbacks run the saved-search commands. Each one uses the screen prefix as its
		// settings namespace.
		if (isPostback())
		{
			if (isCommand("RESETPAGING"))
			{
				paging.resetFrom();
			}
			else if (isCommand("CHANGESEARCH"))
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
		}
		// The flag is evaluated for the current tenant, and false is passed as the fallback value.
		amazonDetectiveEnabled = FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.AWS_AMAZON_DETECTIVE_LINKS.getKey(), context.getTenantInfo().getID(), false);
		TNConnection connection = null;
		try
		{
			boolean isExport = isCommand("EXPORT");
			int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);
			connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
			Criteria crit = new Criteria();
			// Asking for one row more than the cap lets a truncated result be detected. With
			// maxRows 1000, up to 1001 rows come back and the block after the select trims them. A
			// cap of zero or less adds no row limit.
			if (maxRows > 0)
			{
				crit.setMaxRows(maxRows + 1);
			}
			// Every administrator and manager node is loaded. Both lists are used to convert the
			// search and again to fill the summary fields.
			List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria(), connection);
			List<ManagerNode> managerNodes = ManagerNodePeer.doSelectFromTNSession(new Criteria(), connection);

			SearchConverter searchConverter = SystemEventPeer.getSearchConverter(search, administrators, managerNodes, rm);
			searchConverter.convertSearchToDatabaseSearch(context);
			// A search left in object form after conversion is only logged, and the query still
			// runs.
			if (search.isObjectSearchType())
			{
				log.warn("Conversion of the search was not complete, this will cause simple search to perform incorrectly");
			}
			// An export passes null paging, so it gets every row up to the row cap instead of one
			// page.
			Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);

			timeFilter.appendToCriteria(crit, "systemevents", "Time");

			boolean includeNonHost = canViewNonHost();
			// Host filter types 0 and 4 leave non-host events governed by canViewNonHost; any
			// other type excludes them.
			if ((hostFilter.getType() != 0) && (hostFilter.getType() != 4))
			{
				includeNonHost = false; // Since we are using a host filter, do not include non hosts.
			}

			// The host filter is built into a separate Criteria so that its condition can be
			// paired with the TargetType test below.
			Criteria tempCrit = new Criteria();
			hostFilter.appendToCriteria(tempCrit, "systemevents", "TargetID", hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles(), true, connection);

			// There are four cases. With a filter and no non-host events, the query keeps matching
			// Host events. With a filter and non-host events, it keeps matching Host events or any
			// non-Host event. With no filter and no non-host events, it keeps only Host events.
			// With no filter and non-host events allowed, it adds no condition.
			if (tempCrit.getWhere() != null)
			{
				if (!includeNonHost)
				{
					crit.where(Where.AND, new Where(tempCrit.getWhere(), Where.AND, new Where("TargetType", Where.EQUAL, Types.VARCHAR, "Host")));
				}
				else
				{
					crit.where(Where.AND, new Where(
							new Where(tempCrit.getWhere(), Where.AND, new Where("TargetType", Where.EQUAL, Types.VARCHAR, "Host")),
							Where.OR, new Where("TargetType", Where.NOT_EQUAL, Types.VARCHAR, "Host")));
				}
			}
			else
			{
				if (!includeNonHost)
				{
					crit.where(Where.AND, new Where("TargetType", Where.EQUAL, Types.VARCHAR, "Host"));
				}
			}

			// When the view level is 4, events that target a SecurityProfile must match the
			// caller's own profiles, while events with any other target type pass unchanged.
			if (Security.securityProfileViewAllowed(context) == 4)
			{
				crit.where(Where.AND,
					new Where(
						new Where(Security.getWhereForMySecurityProfiles("systemevents", "TargetID", context), Where.AND,
							new Where("TargetType", Where.EQUAL, Types.VARCHAR, "SecurityProfile")),
						Where.OR,
						new Where("TargetType", Where.NOT_EQUAL, Types.VARCHAR, "SecurityProfile")));
			}

			if (!isExport)
			{
				// A LEFT join keeps events that have no matching host. Only the three host columns
				// used to build the Detective link are fetched, and only for events that target a
				// Host.
				if (amazonDetectiveEnabled)
				{
					Where hostTarget = new Where("TargetType", Where.EQUAL, Types.VARCHAR, "Host")
							.and(new Where("TargetID", Where.EQUAL, "HostID"));
					crit.join(Joins.Type.LEFT, Host.class,
							hostTarget, null, new HashSet<String>(Arrays.asList("HostGroupID", "AgentReportedAmazonRegion", "CloudExternalId")));
				}
				// Extended descriptions are left out of the screen query. The export path adds
				// fuller summary fields later only when exportOption is set.
				SystemEventPeer.addPropertiesToPopulateNoExtendedDescriptions(crit);
			}

			tagFilter.appendToCriteria(crit, "systemevents", "TagSetID", connection);
			// The unbounded total is computed only when this setting is on, because only the
			// truncation warning that shows a total uses it.
			boolean showTotalEventNumInSearch = this.getAdministratorSettingAsBoolean(PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
			if(showTotalEventNumInSearch) {
				crit.setCalculateUnboundedTotal(true);
			}
			
			list = SystemEventPeer.doSelect(crit, connection);
			
			// The rows are trimmed down to the cap, and the total is set to the cap so that paging
			// counts no more rows than are listed.
			if (maxRows > 0 && crit.getTotal() > maxRows)
            {
			    if(showTotalEventNumInSearch) {
    			    setMessage(Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED.format(locale, maxRows, crit.getUnboundedTotal()));
			    }else{			    	
    			    setMessage(Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED_NO_TOTAL.format(locale, maxRows));
			    }
			    
                while (list.size() > maxRows)
                {
                    list.remove(list.size() - 1);
                }
                crit.setTotal(maxRows);
            }

			// Links are built after trimming, so they cover only the rows that are kept.
			if (amazonDetectiveEnabled && !isExport)
			{
				amazonDetectiveLinks = new ArrayList<String>();
				for (SystemEvent systemEvent : list)
				{
					getAmazonDetectiveLink(systemEvent);
				}
			}

			// Summary fields are filled before postSelect. The export path calls this again with
			// true when exportOption is set.
			SystemEventPeer.populateSummaryFields(list, administrators, new AuditAdministratorProvider(),
					false, managerNodes, new AuditManagerNodeProvider(), new TagSummaryProvider(tagFilter, true),
					connection);
            Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

            if (isExport)
            {
                try
                {
                    // Non-empty arguments list the selected event IDs. Only those events are kept,
                    // in query order, and with empty arguments every loaded event is exported.
                    if (getArgumentsAsString().length() > 0)
                    {
                        List<SystemEvent> old = list;
                        list = new ArrayList<SystemEvent>();
                        for (SystemEvent o : old)
                        {
                            if (argumentsContainsLong(o.getSystemEventID()))
                            {
                                list.add(o);
                            }
                        }
                    }
                    String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, connection).getValueAsString();

                    if (getParameterAsBoolean("exportOption"))
                    {
                        SystemEventPeer.populateSummaryFields(list, administrators, new AuditAdministratorProvider(),
                                true, managerNodes, new AuditManagerNodeProvider(), new TagSummaryProvider(tagFilter, true),
                                connection);
                    }

                    // The charset in the content type comes from the same setting that toCSV
                    // encodes with, so the header matches the bytes written.
                    response.setContentType("text/csv; charset=" + characterEncoding);
                    addHeaderWithAttachmentFileName(rm.getString("events.exportedFileName") + ".csv", null);
                    SystemEventPeer.toCSV(response.getOutputStream(), characterEncoding, rm, list);
                    response.flushBuffer();
                    // The export is recorded as a system event only after the CSV has been flushed
                    // to the client.
                    SystemEventPeer.saveEvent(SystemEvent.Type.EVENTS_EXPORTED, connection);
                    // The CSV response is already written at this point, so false is returned
                    // instead of the true at the end of the method.
                    return false;
                }
                catch (Exception ex)
                {
                    // Export failures are handled here and not rethrown, so the outer catch does
                    // not wrap them in a ModelException.
                    handleExportException(ex);
                    return false;
                }
            }
		}
        catch (Exception ex)
        {
			// Any other failure is wrapped in a ModelException, and the finally block still closes
			// the connection.
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(connection);
		}
		return true;
	}

	public List<SystemEvent> getList()
	{
		return list;
	}

	public Sorting2<SystemEvent> getSorting()
	{
		return sorting;
	}

	public AdvancedSearch2<SystemEvent> getSearch()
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

	public String getSettingKey()
	{
		return SCREEN_SETTING_KEY;
	}

	/**
	 * Each of these getters reads the TimeFilter built during processRequest and formats its
	 * bounds for the context.
	 */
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

	/**
	 * These IHostBar getters delegate to the lists built by getHostFilterLists(hostFilter, true)
	 * in processRequest.
	 */
	@Override
	public List<SmartFolder> getSmartFolders()
	{
		return hostFilterLists.getSmartFolders();
	}

	@Override
	public List<HostGroup> getHostGroups()
	{
		return hostFilterLists.getHostGroups();
	}

	@Override
	public List<SecurityProfile> getSecurityProfiles()
	{
		return hostFilterLists.getSecurityProfiles();
	}

	@Override
	public List<LightHost> getHosts()
	{
		return hostFilterLists.getHosts();
	}

	@Override
	public TreeviewItem getSmartFolderTreeRoot()
	{
		return hostFilterLists.getSmartFolderTreeRoot();
	}

	@Override
	public TreeviewItem getHostGroupTreeRoot()
	{
		return hostFilterLists.getHostGroupTreeRoot();
	}

	@Override
	public TreeviewItem getSecurityProfileTreeRoot()
	{
		return hostFilterLists.getSecurityProfileTreeRoot();
	}

	@Override
	public HostFilter getHostFilter()
	{
		return hostFilter;
	}

	public boolean implementsASearchConverter()
	{
		return true;
	}

	@Override
	public TagFilter getTagFilter()
	{
		return tagFilter;
	}

	public String getTaggingRights(String variableName)
	{
		// Builds a JavaScript array named variableName from the tagging rights map computed over
		// the current result list.
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, TagSecurityUtilities.getRightMap(list, context));
	}

	public ArrayList<String> getAmazonDetectiveLinks()
	{
		return amazonDetectiveLinks;
	}

	/**
	 * Appends one JavaScript assignment for an event, e.g. event 42 gives
	 * _amazonDetective_links[42] = "<link>";. Only events that carry a "hosts" property from the
	 * LEFT join, and whose host does not have the button disabled, get an entry.
	 * amazonDetectiveLinks must already exist before this is called.
	 */
	public void getAmazonDetectiveLink(SystemEvent systemEvent)
	{
		if (systemEvent.containsProperty("hosts"))
		{
			Host host = (Host)systemEvent.getProperty("hosts");
			if (!AmazonDetectiveUtilities.isAmazonDetectiveButtonDisabled(host))
			{
				StringBuilder sb = new StringBuilder(150);
				sb.append("_amazonDetective_links[").append(systemEvent.getSystemEventID()).append("] = \"")
						.append(AmazonDetectiveUtilities.getAmazonDetectiveLink(host, context)).append("\";");
				amazonDetectiveLinks.add(sb.toString());
			}
		}
	}

	public boolean isAmazonDetectiveEnabled()
	{
		return amazonDetectiveEnabled;
	}
}
