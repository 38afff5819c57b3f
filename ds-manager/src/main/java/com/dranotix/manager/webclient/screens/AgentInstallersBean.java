/*
 * Backs a web screen that lists agent installer packages and handles deleting, exporting and
 * extracting them. processRequest checks the view right, registers search columns and sort
 * comparators, and restores the stored sort, group and search settings, saving any changes back.
 * It then runs a DELETE, EXPORT or EXTRACT command if one was sent. loadData reads the installers
 * over a T0 connection, wraps each one for display, and fills per-id maps that the page scripts
 * and the DELETE branch read. EXPORT and a successful EXTRACT stream a file and return false
 * without loading the list; every other path ends with loadData(true) and returns true.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AgentInstallerDeleteCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;
import com.dranotix.manager.core.general.exceptions.SoftwareInUseValidationException;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Also implements IMultiColumnSearch, so the AdvancedSearch2 built with this bean can call back
 * into it, for example through implementsASearchConverter.
 */
public class AgentInstallersBean extends ScreenBean implements IMultiColumnSearch
{
	public static final int DIALOG_DEFAULT_HEIGHT = 540;
	/**
	 * Stays null until loadData runs, so getList returns null if it is called before
	 * processRequest.
	 */
	private List<AgentInstallerWrapper> list = null;

	private AdvancedSearch2<AgentInstallerWrapper> search = new AdvancedSearch2(this);
	private Sorting2<AgentInstallerWrapper> sorting = new Sorting2<AgentInstallerWrapper>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	/**
	 * Keyed by agent installer id and filled by loadData; entries are put rather than cleared, so
	 * a second load in the same request overwrites the values for ids it sees again.
	 */
	private Map<Integer, Boolean> isLegoMap = new HashMap<Integer, Boolean>();
	private Map<Integer, Boolean> canScriptMap = new HashMap<Integer, Boolean>();
	/**
	 * The DELETE branch uses this to classify the selected ids by agent type and to sort kernel
	 * support ids by version, so it must be filled by loadData before that branch reads it.
	 */
	protected Map<Integer, AgentInstaller> installerMap = new HashMap<Integer, AgentInstaller>();
	private Map<Integer, Boolean> isOnlineHelpMap = new HashMap<Integer, Boolean>();

	/**
	 * Prefix for this screen's admin setting keys, for example "agentInstallers." +
	 * "sortColumnName".
	 */
	public static final String SCREEN_SETTING_KEY = "agentInstallers.";

	/**
	 * constants used for sorting of Latest Version Information Icon column
	 */
	static final Integer SORT_ORDER_NOT_LATEST = 0;
	/**
	 * Ascending order on the latest column puts not-latest rows first, then import-recommended
	 * rows, then latest rows.
	 */
	static final Integer SORT_ORDER_RECOMMENDED = 1;
	static final Integer SORT_ORDER_LATEST = 2;

    /**
     * Name, fingerprint, available and downloaded sort on database columns. Platform, version and
     * the latest icon sort in memory with comparators that fall back to the name when the primary
     * values are equal.
     */
    private void setSortingOptions()
    {
    	sorting.addDefaultSortColumnMap("name", AgentInstaller.getSchemaTableStatic(), "Name");
    	sorting.addSortColumnMap("summaryPlatform", (AgentInstallerWrapper o1, AgentInstallerWrapper o2) ->
    			secondaryCompare(o1, o2, o1.getSummaryPlatform().compareToIgnoreCase(o2.getSummaryPlatform())));
    	// Versions are compared as AgentVersion objects, not as plain text.
    	sorting.addSortColumnMap("version", (AgentInstallerWrapper o1, AgentInstallerWrapper o2) ->
    			secondaryCompare(o1, o2, new AgentVersion(o1.getVersion()).compareTo(new AgentVersion(o2.getVersion()))
    	));
    	sorting.addSortColumnMap("fingerprint", AgentInstaller.getSchemaTableStatic(), "Fingerprint");
    	sorting.addSortColumnMap("summaryAvailable", AgentInstaller.getSchemaTableStatic(), "Available");
    	sorting.addSortColumnMap("summaryDownloaded", AgentInstaller.getSchemaTableStatic(), "Downloaded");
    	sorting.addSortColumnMap("latestIcon", new Comparator<AgentInstallerWrapper>()
		{
			@Override
			public int compare(AgentInstallerWrapper o1, AgentInstallerWrapper o2)
			{
				return secondaryCompare(o1, o2, getState(o1).compareTo(getState(o2)));
			}

			// Maps the wrapper's latest state to a sort rank: 0 becomes SORT_ORDER_LATEST (2), 1
			// becomes SORT_ORDER_RECOMMENDED (1), and any other value, including 3, becomes
			// SORT_ORDER_NOT_LATEST (0).
			private Integer getState(AgentInstallerWrapper wrapper)
			{
				if (wrapper.getIsLatestState() == 0)
				{
					return SORT_ORDER_LATEST;
				}
				else if (wrapper.getIsLatestState() == 1)
				{
					return SORT_ORDER_RECOMMENDED;
				}
				else
				{
					return SORT_ORDER_NOT_LATEST;
				}
			}
		});
	}

    /**
     * Uses the primary result unless it is 0, and then breaks the tie by name, ignoring case. For
     * example, two rows with the same platform are ordered by their names.
     */
    int secondaryCompare(AgentInstallerWrapper o1, AgentInstallerWrapper o2, int primaryCompareResult)
    {
    	if (primaryCompareResult != 0) {
    		return primaryCompareResult;
    	}
    	return o1.getName().compareToIgnoreCase(o2.getName());
    }
    
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException
	{
		// The right is checked before any settings are read or any command runs, so a user without
		// it cannot reach the commands.
		if (!can(Rights.Right.MANAGE_UPDATE_VIEW))
		{
			throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
		}

    	search.addSearchColumnMap("name", "name");
    	search.addSearchColumnMap("summaryPlatform", "summaryPlatform");
    	search.addSearchColumnMap("version", "version");
    	search.addSearchColumnMap("summaryReleaseType", "summaryReleaseType");
    	search.setNumberOfAdvancedSearchBars(1);

		setSortingOptions();

		grouping.setLocale(this.locale);

		String lastSearch = "";
		// When search persistence is off, lastSearch stays "" and no stored search is applied.
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
		{
			lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}
		// The stored settings supply the defaults: sort column "name", ascending true, the admin
		// page size, and an empty group-by column.
		Helpers2.processRequest(
				request,
				sorting,
				paging,
				search,
				grouping,
				"mainTable",
				getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
				getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
				getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
				getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
				lastSearch);

		// Settings are written only when the user changed the sort or grouping in this request.
		if (sorting.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}
		if (grouping.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
		{
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}

		// loadData(false) skips the search, paging and grouping helpers, so installerMap gets
		// every visible installer and not just the current page.
		if (isCommand("DELETE"))
		{
			// load the installers so the selected ids can be resolved
			loadData(false);
			//support deletion for T0 context only
			if (!context.isT0() || !can(Rights.Right.AGENT_INSTALLER_DELETE))
			{
				throw new AuthenticationException("Invalid access, this user is not allowed to delete software.");
			}
			try
			{
				//lists to hold agentinstaller ids
				List<Integer> agentInstallerList = new ArrayList<Integer>();
				List<Integer> kernelSupportList = new ArrayList<Integer>();
				List<Integer> otherInstallerList = new ArrayList<Integer>();

				Integer[] ids = getArgumentsAsIntegers();
				//loop that sorts through id list so we can have exceptions handled by correct messages
				for (Integer id : ids)
				{
					AgentInstaller installer = installerMap.get(id);
					if (installer == null)
					{
						log.error("Could not find installer with id " + id);
					}
					else if (installer.getAgentType() == 6) {
						agentInstallerList.add(id);
					}
					else if (installer.getAgentType() == 7) {
						kernelSupportList.add(id);
					}
					else {
						otherInstallerList.add(id);
					}
				}

				// The in-use results are collected here so that one combined warning can be shown
				// after all delete commands have run.
				Map<Integer, AgentInstaller> aipInUseMap = new HashMap<>();
				Map<Integer, AgentInstaller> kspInUseMap = new HashMap<>();

				//delete other installers
				if (!otherInstallerList.isEmpty()) {
					AgentInstallerDeleteCommand deleteCommand = new AgentInstallerDeleteCommand(otherInstallerList, context);
					deleteCommand.execute();
					aipInUseMap.putAll(deleteCommand.getInUseMap());	//not displaying message yet, we need to display both kernel support and agent package messages at the same time so temporarily save it to a map
				}
				//delete agent installers
				if (!agentInstallerList.isEmpty()) {
					AgentInstallerDeleteCommand deleteCommand = new AgentInstallerDeleteCommand(agentInstallerList, context);
					deleteCommand.execute();
					aipInUseMap.putAll(deleteCommand.getInUseMap());	//not displaying message yet, we need to display both kernel support and agent package messages at the same time so temporarily save it to a map
				}
				//delete kernel supports
				if (!kernelSupportList.isEmpty()) {
					//sort the installer ids using AgentVersion's compareTo
					Collections.sort(kernelSupportList,
							(Integer o1, Integer o2) -> {
								AgentVersion v1 = new AgentVersion(installerMap.get(o1).getVersion());
								AgentVersion v2 = new AgentVersion(installerMap.get(o2).getVersion());
								return v1.compareTo(v2);
							});
					AgentInstallerDeleteCommand deleteCommand = new AgentInstallerDeleteCommand(kernelSupportList, context);
					deleteCommand.execute();
					kspInUseMap.putAll(deleteCommand.getInUseMap());
				}

				//display error messages for kernel support and agent package at the same time
				if (!aipInUseMap.isEmpty() && !kspInUseMap.isEmpty()) {
					setMessage(Severity.WARNING, new Resource(CoreNamespace.CNS, "error.installerPackageInUse").getString(this.locale));
				}
				else if (!aipInUseMap.isEmpty()) {
					setMessage(Severity.WARNING, new Resource(CoreNamespace.CNS, "error.agentInstallerInUse").getString(this.locale));
				}
				else if (!kspInUseMap.isEmpty()) {
					setMessage(Severity.WARNING, new Resource(CoreNamespace.CNS, "error.kernelSupportInUse").getString(this.locale));
				}
			}
			catch (SoftwareInUseValidationException ex)
			{
				setMessage(Severity.WARNING, ex.getMessage(this.locale));
			}
			catch (AuthorizationException ex)
			{
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
			}
			catch (Exception ex)
			{
				log.error("Error unable to delete: ", ex);

				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(this.locale));
			}
		}
		else if (isCommand("EXPORT"))
		{
			T0Connection t0Connection = null;
			try
			{
				// The connection is opened inside the try, so the finally block may receive null
				// if beginT0Connection throws.
				t0Connection = context.beginT0Connection();
				Integer id = getArgumentsAsInteger();
				AgentInstaller fullPackage = AgentInstallerPeer.retrieveByPK(id, t0Connection);
				// The whole package is written to the response, and only after that is the export
				// system event saved.
				fullPackage.respondWithFile(response, true, request.isMSIE(), t0Connection);

				// SYSTEM EVENT: Agent Package exported
				SystemEventPeer.saveEvent(SystemEvent.Type.AGENT_INSTALLER_EXPORTED, new Resource(CoreNamespace.CNS,
						"all.systemEvents.descriptions.agentInstallerExported", new Object[] { fullPackage.getName() }),
						context);
			}
			catch (Exception ex)
			{
				// When the file was modified, a system event is recorded under the user name in a
				// T0 context or the tenant name otherwise, before the generic export error
				// handling runs.
				if (ex instanceof AgentInstallerModifiedValidationException)
				{
					AgentInstallerModifiedValidationException e = (AgentInstallerModifiedValidationException) ex;
					e.saveSystemEvent(context.isT0() ? context.getUserInfo().getUsername(): context.getTenantInfo().getTenantName(),
							"${all.systemEvents.descriptions.fileModifiedActionExportAgentPackage}", "NA", context.getTenantInfo().getTenantGUID());
				}
				handleExportException(ex);
				// Both the failure path and the success path return false, so an export never
				// loads the list data.
				return false;
			}
			finally
			{
				context.close(t0Connection);
			}
			return false;
		}
		else if (isCommand("EXTRACT"))
		{
			T0Connection t0Connection = null;
			try
			{
				t0Connection = context.beginT0Connection();
				Integer id = getArgumentsAsInteger();
				AgentInstaller fullPackage = AgentInstallerPeer.retrieveByPK(id, t0Connection);
				// A null result means the package holds no installer; that case sets an error and
				// falls through to load and show the list.
				File installer = fullPackage.getInstallerFromPackage(t0Connection, true);
				if(installer != null)
				{
					// The entire installer file is read into memory so its byte length can be
					// passed to respondWithFile.
					byte[] installerBytes = FileUtilities.getFileContents(installer);
					fullPackage.respondWithFile(response, installer.getName(), installerBytes, installerBytes.length, true, request.isMSIE(), t0Connection);
	
					// SYSTEM EVENT: Agent installer Extracted
					SystemEventPeer.saveEvent(SystemEvent.Type.AGENT_INSTALLER_EXPORTED, new Resource(CoreNamespace.CNS,
							"all.systemEvents.descriptions.agentInstallerExported", new Object[] { installer.getName() }),
							context);
					// Only a successfully streamed installer returns false. Errors and exceptions
					// continue to loadData(true) and return true.
					return false;
				}
				else
				{
					setMessage(Severity.ERROR, rm.getString("error.agentInstallerNotFound"));
				}
			}
			catch (Exception ex)
			{
				if (ex instanceof AgentInstallerModifiedValidationException)
				{
					AgentInstallerModifiedValidationException e = (AgentInstallerModifiedValidationException) ex;
					e.saveSystemEvent(context.isT0() ? context.getUserInfo().getUsername(): context.getTenantInfo().getTenantName(),
							"${all.systemEvents.descriptions.fileModifiedActionExtractAgentPackage}", "NA", context.getTenantInfo().getTenantGUID());
				}
				handleExportException(ex);
			}
			finally
			{
				context.close(t0Connection);
			}
		}

		loadData(true);
		return true;
	}

	/**
	 * With useHelpers false, crit stays empty and postSelect is skipped, so every installer is
	 * loaded without paging, search or grouping.
	 */
	private void loadData(boolean useHelpers) throws ModelException
	{
		try
		{
			T0Connection t0connection = null;

			Criteria crit = new Criteria();
			
			List<AgentInstaller> installersList;
			try
			{
				// Reads use the READ_UNCOMMITTED isolation level.
				t0connection = context.beginT0Connection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
				if (useHelpers)
				{
					Helpers2.preSelect(crit, sorting, paging, search, grouping);
				}

				// installersList is limited by the helper criteria, while fullInstallersList is
				// unfiltered. Both lists and the latest-version map go to populateSummaryFields,
				// which fills the summary values on installersList.
				installersList = AgentInstallerPeer.doSelectNoAgentFile(crit, t0connection);
				List<AgentInstaller> fullInstallersList = AgentInstallerPeer.doSelectNoAgentFile(new Criteria(), t0connection);
				Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap(t0connection);
				AgentInstallerPeer.populateSummaryFields(installersList, fullInstallersList, latestEntries, t0connection);
				list = new ArrayList<AgentInstallerWrapper>(installersList.size());
			}
			catch (Exception ex)
			{
				// Any exception is rethrown here and then wrapped in a ModelException by the outer
				// catch.
				throw ex;
			}
			finally
			{
				context.close(t0connection);
			}
			for (AgentInstaller i: installersList)
			{
				// hide online help packages on non-t0
				if (i.isOnlineHelpPackage() && !context.isT0()) {
					continue;
				}

				// The wrapper derives its latest icon, tooltip and release type label from the
				// installer's summary state.
				AgentInstallerWrapper wrapper = new AgentInstallerWrapper(i);
				wrapper.populateSummaryFields(t0connection);
				list.add(wrapper);

				int agentType = i.getAgentType();
				boolean isLego = false;
				boolean isAgent = false;
				// The unscriptable check is done on the platform string that populateSummaryFields
				// filled in.
				boolean isUnscriptableUnix = StringUtilities.isUnixNotLinuxHostPlatform(i.getSummaryPlatform());
				boolean isOnlineHelp = false;
				// Type 0 counts as an agent, type 6 as lego, and type 8 as online help; every
				// other type leaves all three flags false.
				if (agentType == 0)
				{
					isAgent = true;
				}
				if (agentType == 6)
				{
					isLego = true;
				}
				if (agentType == 8)
				{
					isOnlineHelp = true;
				}

				isLegoMap.put(i.getAgentInstallerID(), isLego);
				// Scripting is allowed only for agents or lego packages on platforms that are not
				// non-Linux Unix. For example, type 6 on a Linux platform gives true, while type 7
				// gives false on any platform.
				canScriptMap.put(i.getAgentInstallerID(), isUnscriptableUnix ? false: (isAgent || isLego));
				installerMap.put(i.getAgentInstallerID(), i);
				isOnlineHelpMap.put(i.getAgentInstallerID(), isOnlineHelp);
			}

			// Grouping by shortVersion needs an explicit group order, which must be set on the
			// grouping before postSelect runs.
			if (grouping.columnIs("shortVersion")) {
				applyCustomVersionGrouping();
			}

			if (useHelpers)
			{
				// postSelect gets the finished wrapper list, so it works on rows that have already
				// had online help packages removed.
				Helpers2.postSelect(this.list, crit, sorting, paging, search, grouping, this.context);
			}
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
	}

	public List<AgentInstallerWrapper> getList()
	{
		return list;
	}

	public AdvancedSearch2 getSearch() {
		return search;
	}

	/**
	 * Always returns false.
	 */
	public boolean implementsASearchConverter() {
		return false;
	}

	public Sorting2<AgentInstallerWrapper> getSorting()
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

	public String getSettingKey()
	{
		return SCREEN_SETTING_KEY;
	}

	/**
	 * return javascript array that consists of {key:true, key2:true}, etc
	 * depending on if installer is a lego package
	 */
	public String getLegoMap(String variableName)
	{
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, isLegoMap);
	}
	/**
	 * return javascript array that consists of {key:true, key2:true}, etc
	 * depending on if installer can be init scripted
	 */
	public String getScriptMap(String variableName)
	{
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, canScriptMap);
	}

	/**
	 * return javascript array that consists of {key:true, key2:true}, etc
	 * depending on if installer is an Online Help
	 */
	public String getOnlineHelpMap(String variableName)
	{
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, isOnlineHelpMap);
	}

	/**
	 * The width comes from the "agentInstallers" screen width setting, with 1200 as the fallback.
	 */
	public static int getWidth(Locale locale)
	{
		return new CommonBean.Width(locale).screenWidth(CoreNamespace.CNS, "agentInstallers", 1200);
	}

	/**
	 * Adds display-only fields to an AgentInstaller: a cached short version, the latest state with
	 * its icon and tooltip, and a localized release type.
	 */
	public static class AgentInstallerWrapper
	{
		private AgentInstaller agentInstaller;
		private String shortVersion;
		private int isLatestState;
		private String summaryLatestIcon;
		private String summaryLatestTooltip;
		private String summaryReleaseType;

		/**
		 * The icon and tooltip start empty, and summaryReleaseType stays null until
		 * populateSummaryFields runs.
		 */
		AgentInstallerWrapper(AgentInstaller agentInstaller)
		{
			this.agentInstaller = agentInstaller;
			this.isLatestState = agentInstaller.getSummaryIsLatestState();
			this.summaryLatestIcon = "";
			this.summaryLatestTooltip = "";
		}

		/**
		 * State 0 gives the check icon, 1 the warning icon, and 3 the info icon; any other state
		 * leaves both the icon and the tooltip empty. Release type 1 gets the LTS label, 2 the FR
		 * label, and anything else "".
		 */
		void populateSummaryFields(T0Session session) {
			this.summaryLatestIcon = "";
			this.summaryLatestTooltip = "";
			if(this.isLatestState == 0)
			{
				this.summaryLatestIcon = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
				this.summaryLatestTooltip = new Resource(CoreNamespace.CNS, "agentInstallers.isLatest.latest").getString(session);
			}
			else if(this.isLatestState == 1)
			{
				this.summaryLatestIcon = PlatformAssetPaths.ICON_ALERT_WARNING.getEffectivePath();
				this.summaryLatestTooltip = new Resource(CoreNamespace.CNS, "agentInstallers.isLatest.notLatestImportRecommended").getString(session);
			}
			else if(this.isLatestState == 3)
			{
				this.summaryLatestIcon = PlatformAssetPaths.ICON_INFO.getEffectivePath();
				this.summaryLatestTooltip = new Resource(CoreNamespace.CNS, "agentInstallers.isLatest.newerThanLatest").getString(session);
			}
			switch (agentInstaller.getReleaseType())
			{
				case 1:
					this.summaryReleaseType = new Resource(CoreNamespace.CNS, "agentInstallers.releaseType.LTS").getString(session);
					break;

				case 2:
					this.summaryReleaseType = new Resource(CoreNamespace.CNS, "agentInstallers.releaseType.FR").getString(session);
					break;

				default:
					this.summaryReleaseType = "";
					break;
			}
		}

		public AgentInstaller getAgentInstaller()
		{
			return agentInstaller;
		}

		public Integer getAgentInstallerID()
		{
			return agentInstaller.getAgentInstallerID();
		}

		public String getIcon()
		{
			return agentInstaller.getIcon();
		}

		public String getName()
		{
			return agentInstaller.getName();
		}

		public String getSummaryPlatform()
		{
			return agentInstaller.getSummaryPlatform();
		}

		public String getSummaryDownloaded()
		{
			return agentInstaller.getSummaryDownloaded();
		}

		public String getVersion()
		{
			return agentInstaller.getVersion();
		}

		/**
		 * Computed once and cached. For example, a version whose major, minor and service pack are
		 * 20, 0 and 1 becomes "20.0.1".
		 */
		public String getShortVersion()
		{
			if (this.shortVersion == null)
			{
				AgentVersion agentVersion = new AgentVersion(agentInstaller.getVersion());
				this.shortVersion = agentVersion.getMajorVersion() + "." + agentVersion.getMinorVersion() + "." + agentVersion.getServicePack();
			}
			return this.shortVersion;
		}

		public String getLatestIcon()
		{
			return this.summaryLatestIcon;
		}

		public String getLatestTooltip()
		{
			return this.summaryLatestTooltip;
		}

		/**
		 * Changing the state does not refresh the icon or tooltip; populateSummaryFields must be
		 * called again for them to change.
		 */
		void setLatestState(int isLatestState)
		{
			this.isLatestState = isLatestState;
		}

		int getIsLatestState()
		{
			return this.isLatestState;
		}

		public String getSummaryReleaseType()
		{
			return summaryReleaseType;
		}
    }

	/**
	 * Builds the group order for shortVersion grouping from the short versions currently in the
	 * list. The comparator is reversed, so the newest version comes first. Versions that compare
	 * equal collapse into one group, so "20.0.1", "20.0.1" and "12.0.0" become ["20.0.1",
	 * "12.0.0"].
	 */
	private void applyCustomVersionGrouping()
	{
		SortedSet<String> versionSet = new TreeSet<String>((String version1, String version2) -> new AgentVersion(version2).compareTo(new AgentVersion(version1)));
		list.forEach(agentInstallerWrapper -> versionSet.add(agentInstallerWrapper.getShortVersion()));
		grouping.setAbsoluteOrder(versionSet.stream().collect(Collectors.toList()));
	}
}
