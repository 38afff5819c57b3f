/*
 * Builds a preview of the hosts that a smart folder definition, posted as JSON, would match, and
 * shows them in the hosts table without saving the folder. processRequest first registers the host
 * table's sort columns and restores the sort, group and search choices from administrator
 * settings, writing changed ones back. It then opens one connection and builds a single Criteria
 * from the paging and grouping state, the smart folder's where clause and the HostFilter view
 * restrictions. With that Criteria it selects hosts and fills their summary fields. The page reads
 * the resulting list, sorting, paging and grouping through getters, so these hold data only after
 * processRequest has run.
 */
package com.dranotix.manager.webclient.screens;

import com.google.gson.Gson;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.Datatable2GroupProvider;
import com.dranotix.ui1.IDatatable2GroupProvider;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.rest.impl.SmartFoldersAPI;
import com.pelsavio.ds.platform.rest.object.smartfolder.CreateSmartFolderRequest;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Populates the Host Table
 */
public class SmartFolderPreviewBean extends ScreenBean
{
	protected static final Log log = LogFactory.getLog(SmartFolderPreviewBean.class);
	// Display Items
	private List<com.dranotix.manager.core.db.Host> list = null;
	/**
	 * Empty until processRequest adds one sorting definition per HostsBean column on each request.
	 */
	private Sorting2<com.dranotix.manager.core.db.Host> sorting = new Sorting2<com.dranotix.manager.core.db.Host>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	/**
	 * Holds the raw smartFolderJSON request parameter, which getSmartFolderFromJson parses and
	 * getSmartFolderJson hands back to the page.
	 */
	private String smartFolderJson = "";
	/**
	 * Read from the user's preference in processRequest and passed to each column's visibility
	 * check in isColumnVisible.
	 */
	private boolean hideUnlicensedModules = false;

	/**
	 * Shares the hosts screen's setting prefix, so column visibility follows the hosts screen.
	 */
	public static final String SCREEN_SETTING_KEY = "hosts.";

	@Override
	public boolean processRequest() throws ModelException // NO_UCD
	{
		// Definitions must exist before SortingDefinitions and Helpers2.processRequest run, since
		// both work on this sorting object.
		for (HostsBeanColumn<Host> column : HostsBean.getColumns())
		{
			column.addSortingDefinition(sorting);
		}

		hideUnlicensedModules = isUserChooseToHideUnlicensedModules();

		HostQueryConverter searchConverter = new HostQueryConverter(null, null, coreRM, context);

		try
		{
			SortingDefinitions.setSortingForHosts(searchConverter, locale, sorting);
		} catch (SQLException e)
		{
			throw new ModelException("Error loading data", e); // NO_UCD
		}

		grouping.setLocale(locale);
		// When advanced-search persistence is off, an empty string is passed so that no saved
		// search is restored.
		String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ?
				getAdministratorSettingAsString(new AdminSettingKey(namespace, "hosts.search"))
				: "";

		// Fallbacks when nothing is saved: sort by "name" ascending, group by "summaryHostGroup",
		// and use the administrator's page size.
		Helpers2.processRequest(request, sorting, paging, null, grouping, "mainTable",
				getAdministratorSettingAsString(new AdminSettingKey(namespace, "hosts.sortColumnName"), "name"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "hosts.sortAsc"), true),
				getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, "hosts.groupByColumnName"), "summaryHostGroup"), lastSearch);

		// Settings are written only when the request changed the sort, which avoids a write on
		// every page load.
		if (sorting.isChanged())
		{
			setAdministratorSettingAsString(new AdminSettingKey(namespace, "hosts.sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "hosts.sortAsc"), sorting.isAsc());
		}

		// These three remaps run before the isChanged check and useDatabaseGrouping, so the saved
		// and queried group column is the underlying one. For example, a request grouping by
		// summaryRelayGroup is stored and queried as summaryUpdateSource.
		if (grouping.columnIs("summaryAgentVersion"))
		{
			grouping.correctColumnName("summaryMergedAgentVersion");
		}
		if (grouping.columnIs("summaryHostStatus"))
		{
			grouping.correctColumnName("summaryMergedHostStatus");
		}
		if (grouping.columnIs("summaryRelayGroup"))
		{
			grouping.correctColumnName("summaryUpdateSource");
		}

		if (grouping.isChanged())
		{
			setAdministratorSettingAsString(new AdminSettingKey(namespace, "hosts.groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}

		this.smartFolderJson = getParameterAsString("smartFolderJSON");
		// load data
		TNConnection connection = null;
		try
		{
			connection = context.beginConnection();

			Criteria crit = new Criteria();

			// When grouping is active, the group column is added to the ordering before preSelect
			// reads sorting into crit.
			if (grouping.getColumnName() != null)
			{
				grouping.useDatabaseGrouping(crit, searchConverter, connection);
				sorting.withGroupByOrdering(grouping.getColumnName());
			}

			Helpers2.preSelect(crit, sorting, paging, null, grouping);

			SmartFolder smartFolder = getSmartFolderFromJson();
			Criteria criteriaForSmartFolder = SmartFolderUtilities.getCriteriaForSmartFolder(smartFolder, connection);

			// get criteria
			Where where = criteriaForSmartFolder.getWhere();
			// ANDed onto the paging and grouping criteria, so the smart folder condition narrows
			// the same paged query.
			crit.where(Where.AND, where);

			// Add Host group details
			List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria(), connection);

			// Security profiles
			List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);

			// Relay Groups
			List<RelayList> relayGroups = RelayListPeer.doSelect(new Criteria(), connection);
			// Keyed by relay list ID so populateSummaryFields can look up each host's relay group.
			Map<Integer,RelayList> relayGroupMap = new HashMap<Integer, RelayList>();
			for (RelayList rl : relayGroups)
			{
				relayGroupMap.put(rl.getRelayListID(), rl);
			}

			// Restrictions go into the same crit after the smart folder clause, using the host
			// groups and security profiles loaded above.
			HostFilter.appendToCriteriaHostViewRestrictions(context, crit, "hosts", "HostID", hostGroups, securityProfiles);

			list = HostPeer.doSelect(crit, false, true, true, true, false, true, connection);

			HostPeer.populateSummaryFields(list, securityProfiles, hostGroups, relayGroupMap, null, null, null, null, null, connection, 1);

			// update grouping
			if (grouping.columnIs("summaryMergedHostStatus"))
			{
				HostStateGroupProvider gp = new HostStateGroupProvider();
				for (Host h : list)
				{
					gp.addHostStateToImage(h.getSummaryMergedHostStatus(), h.getSummaryMergedHostLightIcon());
				}
				grouping.setGroupProvider(gp);
			}

			// Runs after the group provider is set, so postSelect sees the status icons.
			Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);
		} catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex); // NO_UCD
		} finally
		{
			context.close(connection);
		}
		return true;
	}

	/**
	 * Prefixes each group header with a 16x16 icon for its host state; groups with no recorded
	 * icon get an empty prefix.
	 */
	public class HostStateGroupProvider extends Datatable2GroupProvider implements IDatatable2GroupProvider
	{
		protected HashMap<String, String> hostStateToImage = new HashMap<String, String>();

		public void addHostStateToImage(String groupName, String image)
		{
			hostStateToImage.put(groupName, image);
		}

		@Override
		public String getPreHTML(String groupName)
		{
			if (hostStateToImage.containsKey(groupName))
			{
				return "<img src=\"" + hostStateToImage.get(groupName) + "\" height=\"16\" width=\"16\" />";
			}
			return "";
		}
	}

	public List<Host> getList()
	{
		return list;
	}

	public Sorting2<Host> getSorting()
	{
		return sorting;
	}

	public Paging2 getPaging()
	{
		return paging;
	}

	public Grouping2 getGrouping()
	{
		return grouping;
	}

	/**
	 * Names that HostsBean does not know are treated as visible.
	 */
	public boolean isColumnVisible(String name)
	{
		HostsBeanColumn<Host> column = HostsBean.getColumn(name);
		if (column != null)
		{
			return column.isVisible(context, SCREEN_SETTING_KEY, hideUnlicensedModules);
		}
		else
		{
			return true;
		}
	}

	public String getSettingKey()
	{
		return SCREEN_SETTING_KEY;
	}

	public String getSmartFolderJson()
	{
		return smartFolderJson;
	}

	/**
	 * Turns the posted CreateSmartFolderRequest into an unsaved SmartFolder. queryJson stays empty
	 * when the request has no query groups, and the comparison is converted through
	 * SmartFoldersAPI before building.
	 */
	private SmartFolder getSmartFolderFromJson()
	{
		Gson gson = new Gson();
		CreateSmartFolderRequest smartFolderRequest = gson.fromJson(smartFolderJson, CreateSmartFolderRequest.class);
		String queryJson = "";
		if (smartFolderRequest.getQueryGroups() != null)
		{
			queryJson = SmartFoldersAPI.getQueryJsonFromQueryGroups(smartFolderRequest.getQueryGroups());
		}

		return SmartFolderUtilities.buildSmartFolder(smartFolderRequest.getName(), queryJson,
				SmartFoldersAPI.convertComparison(smartFolderRequest.getComparison()), smartFolderRequest.getAwsTagFoldersNameKey(),
				smartFolderRequest.getGcpLabelFoldersNameKey(), smartFolderRequest.getParent());
	}

}
