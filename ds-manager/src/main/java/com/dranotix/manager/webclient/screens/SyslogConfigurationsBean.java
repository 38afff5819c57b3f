/*
 * Builds the list screen of syslog configurations with search, sorting, paging and grouping, whose
 * choices are kept as administrator settings. Each request first maps the searchable columns and
 * restores saved state, then handles DUPLICATE and DELETE on the selected ids, then loads the
 * list. Loading marks each configuration as referenced or not, resets the stored status of
 * unreferenced ones, and fills their summary fields. For EXPORT it writes the chosen rows and
 * records a system event.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.SyslogConfigurationDeleteCommand;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays all logging configurations. (this displays a list)
 */
public class SyslogConfigurationsBean extends ScreenBean implements IMultiColumnSearch {
	/**
	 * Holds the current page of rows, or every matching row during export; it is replaced on each
	 * request.
	 */
	private List<SyslogConfiguration> list = null;
	private AdvancedSearch2<SyslogConfiguration> search = new AdvancedSearch2<SyslogConfiguration>(this);
	private Sorting2<SyslogConfiguration> sorting = new Sorting2<SyslogConfiguration>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();

	/**
	 * Prefix of every administrator setting key this screen reads or writes: sortColumnName,
	 * sortAsc, groupByColumnName and search.
	 */
	public final static String SCREEN_SETTING_KEY = "syslogConfigurations.";

	@Override
	public boolean processRequest() throws ModelException {
		// Name is the only search column mapped to an explicit column constant; the others are
		// given by property name alone.
		search.addSearchColumnMap("name", SyslogConfiguration.NAME);
		search.addSearchColumnMap("description");
		search.addSearchColumnMap("source");
		search.addSearchColumnMap("serverName");
		search.addSearchColumnMap("serverPort");
		search.addSearchColumnMap("summaryTransport");
		search.addSearchColumnMap("summaryEventFormat");
		search.addSearchColumnMap("summaryIncludeTimezone");
		search.addSearchColumnMap("summaryFacility");
		search.addSearchColumnMap("summaryCertificateExpiry");
		search.addSearchColumnMap("summaryDirect");
		search.addSearchColumnMap("summaryStatus");
		search.addSearchColumnMap("summaryReferenced");
		search.setNumberOfAdvancedSearchBars(1);
		SortingDefinitions.setSortingForSyslogConfigurations(sorting);
		grouping.setLocale(locale);

		// The last search is restored only when the persist-advanced-search setting is on;
		// otherwise the helpers start from an empty search.
		String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : "";
		// Fills the sorting, paging, search and grouping helpers from the request, falling back to
		// the saved sort column (default name, ascending), the global page size, the saved
		// grouping (default none) and the restored search.
		Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", 
				getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
				getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
				getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
				getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
				lastSearch);

		//persist sorting
		if (sorting.isChanged()) {
			// Settings are written only when the request changed the sort; grouping is handled the
			// same way below.
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
					sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"),
					sorting.isAsc());
		}
		if (grouping.isChanged())
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"),
					grouping.getColumnNameWithEmptyForNull());

		//persist advanced search
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));

		//duplicate the selected item
		if (isCommand("DUPLICATE")) {
			if (can(Rights.Right.SYSLOG_CONFIGURATION_CREATE)) {
				try {
					try (TNTransaction transaction = context.beginTransaction()) {
						// All selected ids are copied in one transaction, and commit runs only
						// after every copy is validated, saved and audited. Each loaded row is
						// marked new so that save stores a new record, and it gets a unique name
						// and a cleared status.
						Integer[] ids = getArgumentsAsIntegers();
						String selected = "";

						for (Integer id : ids) {
							SyslogConfiguration configuration = SyslogConfigurationPeer.retrieveByPK(id, transaction);
							configuration.setNew(true);
							configuration.setName(SyslogConfigurationPeer.getUniqueName(configuration.getName(), transaction));
							configuration.setLastStatus(-1); //none

							configuration.validate(transaction);
							configuration.save(transaction);
							configuration.auditCreated(transaction);

							//select the duplicate item
							if (!selected.isEmpty()) selected += ",";
							selected += configuration.getSyslogConfigurationID();
						}

						onloadCustom("mainTableSelectItems([" + selected + "])");
						context.commit(transaction);
					}
				} catch (Exception ex) {
					log.error("Error unable to create new item: ", ex);
					setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
				}
			} else {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		}

		//delete the selected item
		if (isCommand("DELETE")) {
			try {
				Integer[] ids = getArgumentsAsIntegers();

				// validate
				SyslogConfigurationDeleteCommand deleteCommand = new SyslogConfigurationDeleteCommand(Arrays.asList(ids),context);
				deleteCommand.execute();

			} catch (ValidationException e) {
				setMessage(Severity.ERROR, e.getMessage(locale));
				// don't log

			} catch (AuthorizationException e) {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));

			} catch (Exception ex) {
				log.error("Error unable to delete: ", ex);
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
			}
		}

		//load the list
		try {
			try (TNConnection connection = context.beginConnection()) {
				boolean isExport = isCommand("EXPORT");
				Criteria criteria = new Criteria();
				// Export passes no paging, so all matching rows are loaded rather than one page.
				Helpers2.preSelect(criteria, sorting, isExport? null: paging, search, grouping);
				list = SyslogConfigurationPeer.doSelect(criteria, connection);

				//Determine if each item should be referenced
				for (SyslogConfiguration syslogConfiguration: list) {
					// Unreferenced rows whose status is not -1 (none) are reset and saved at once
					// on the same connection used for reading.
					if (SyslogConfigurationPeer.isReferenced(syslogConfiguration, connection)) {
						syslogConfiguration.setReferenced(true);
					} else {
						syslogConfiguration.setReferenced(false);
						if (syslogConfiguration.getLastStatus() != -1) { //fix the status, if needed
							syslogConfiguration.setLastStatus(-1); //none
							syslogConfiguration.save(connection); //save the corrected status
						}
					}
				}
				SyslogConfigurationPeer.populateSummaryFields(list, connection);
				Helpers2.postSelect(list, criteria, sorting, isExport? null: paging, search, grouping, context);

				//export
				if (isExport) {
					// Arguments limit the export to those ids; with none, every loaded row is
					// exported.
					if (getArgumentsAsString().length() > 0) { //if items are passed in use ONLY those items, else export EVERYTHING
						List<SyslogConfiguration> old = list;
						list = new ArrayList<SyslogConfiguration>();
						for (SyslogConfiguration o: old) {
							if (argumentsContainsInteger(o.getSyslogConfigurationID()))
								list.add(o);
						}
					}
					export("syslogConfigurations.", SyslogConfiguration.class, (List) list, connection);

					String targetName = "";
					Integer targetId = null;
					// The event names a target only for a single-row export; otherwise the id
					// stays null and the name empty.
					if (list.size() == 1) {
						targetName = list.get(0).getName();
						targetId = list.get(0).getSyslogConfigurationID();
					}
					SystemEventPeer.saveEvent(SystemEvent.Type.SYSLOG_CONFIGURATION_EXPORTED, SyslogConfiguration.class, targetId, targetName, connection);
				}
			}

		} catch (Exception ex) {
			// Any failure while loading, correcting or exporting is wrapped, so the request ends
			// with a ModelException.
			throw new ModelException("Error loading data", ex);
		}

		return true;
	}

	/*==================================
	 *
	 * Getters
	 *
	 *==================================
	 */
	public List<SyslogConfiguration> getList() {
		return list;
	}

	public Sorting2<SyslogConfiguration> getSorting() {
		return sorting;
	}

	public AdvancedSearch2<SyslogConfiguration> getSearch() {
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

	/**
	 * Width of the large "group by" menu for the given locale.
	 */
	public static int getWidthForGroupByLargeMenu(ResourceManager rm) {
		return new CommonBean.Width(rm.getLocale()).viewMenuLarge();
	}

	/*==================================
	 *
	 * IMultiColumnSearch
	 *
	 *==================================
	 */
	@Override
	public boolean implementsASearchConverter() {
		// Returning false reports that this screen supplies no search converter for its columns.
		return false;
	}

}
