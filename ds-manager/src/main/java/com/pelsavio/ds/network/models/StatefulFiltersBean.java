/*
 * Drives the list screen of stateful filters on top of DBCollectionModelBean. setupHelpers
 * configures the search columns and sorting, sets how many advanced search bars are available, and
 * warns when the FW license is missing. processCommands handles DUPLICATE and DELETE for the IDs
 * passed as command arguments. The remaining overrides give the base class its query through
 * StatefulFilterPeer, the summary fields, each row's ID and name, and the default sort by name
 * ascending.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.DBCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.StatefulFilterDeleteCommand;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class StatefulFiltersBean extends DBCollectionModelBean<StatefulFilter> implements IMultiColumnSearch<StatefulFilter> {
	/**
	 * The search helper is built with this bean, which as IMultiColumnSearch supplies the
	 * multi-column search behaviour.
	 */
	private AdvancedSearch2<StatefulFilter> search = new AdvancedSearch2<StatefulFilter>(this);
	private Sorting2<StatefulFilter> sorting = new Sorting2<StatefulFilter>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	/**
	 * Prefix of the keys under which this screen's settings are stored, returned by getSettingKey.
	 */
	public static final String SCREEN_SETTING_KEY = "statefulFilters.";

	@Override
	protected void setupHelpers() {
		// A missing license only adds a message; the helpers below are still set up, so the list
		// still loads.
		if (!isFeatureLicensed()) {
			setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
		}
		
		// The name search maps to the statefulfilters.Name column as VARCHAR, while
		// summaryDescription maps by name only, with no table or SQL type.
		search.addSearchColumnMap("name", "statefulfilters", "Name", Types.VARCHAR);
		search.addSearchColumnMap("summaryDescription", "summaryDescription");
		
		NetworkSortingDefinitions.setSortingForStatefulFilters(sorting);
		// The number of advanced search bars comes from a hidden system setting read on each
		// setup.
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, this.context));
		grouping.setLocale(locale);
	}

	@Override
	protected void processCommands() {
		if (isCommand("DUPLICATE")) {
			// Duplicating needs the create right; without it only the rights error is shown.
			if (this.can(NetworkPluginConstants.STATEFUL_FILTER_CREATE)) {
				TNTransaction connection = null;
				try {
					// One transaction covers all duplicates, so they are committed together.
					connection = this.context.beginTransaction();

					Integer[] ids = getArgumentsAsIntegers();
					// Loads every filter whose ID appears in the arguments.
					List<StatefulFilter> filters = StatefulFilterPeer.doSelect(new Criteria().where("StatefulFilterID", Where.IN, Types.INTEGER, ids), connection);

					String selected = "";
					for (StatefulFilter statefulFilter : filters) {
						// Each loaded object is turned into its duplicate, then saved and audited,
						// so its ID after save is the copy's. For example, copies saved as 7 and 9
						// give selected = "7,9" and the call mainTableSelectItems([7,9]).
						statefulFilter.createDuplicate(connection);
						statefulFilter.save(connection);
						statefulFilter.auditCreated(connection);

						if (!selected.isEmpty()) {
							selected += ",";
						}
						selected += statefulFilter.getStatefulFilterID();
					}
					onloadCustom("mainTableSelectItems([" + selected + "])");
					this.context.commit(connection);
				}
				catch (Exception e) {
					log.error("Error unable to create new item: ", e);
					setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
				}
				finally {
					// Runs whether the duplication succeeded or threw; on failure it undoes any
					// copies already saved in the transaction.
					this.context.rollback(connection);
				}
			}
			else {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		}

		// No right is checked here. An AuthorizationException from the delete command is shown as
		// the rights error instead.
		if (isCommand("DELETE")) {
			try {
				Integer[] ids = getArgumentsAsIntegers();
				StatefulFilterDeleteCommand deleteCommand = new StatefulFilterDeleteCommand(Arrays.asList(ids), this.context);
				deleteCommand.execute(); // execute the command;
			}
			catch (ValidationException ex) {
				this.setMessage(Severity.ERROR, ex.getMessage(locale));
			}
			catch (AuthorizationException ex) {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
			catch (Exception e) {
				// A database integrity-constraint violation is reported as the filter being in
				// use. Other failures are logged and shown as a generic delete error.
				if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
					setMessage(Severity.WARNING, rm.getString("error.statefulFilterInUse"));
				}
				else {
					log.error("Error unable to delete: ", e);
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
				}
			}
		}
	}

	@Override
	protected List<StatefulFilter> doSelect(Criteria crit, TNSession connection) throws SQLException {
		return StatefulFilterPeer.doSelect(crit, connection);
	}

	@Override
	protected void populateSummaryFields(TNSession connection) throws SQLException {
		// Summary fields are computed from the loaded list and the locale; the connection is not
		// used.
		StatefulFilterPeer.populateSummaryFields(list, locale);
	}

	@Override
	protected void applyCustomGrouping(TNSession connection) throws SQLException {
		// no custom grouping for stateful filters
	}

	@Override
	protected SystemEventType getExportSystemEventType() {
		return NetworkPluginConstants.STATEFUL_FILTER_EXPORTED;
	}

	@Override
	protected Integer getID(StatefulFilter obj) {
		return obj.getStatefulFilterID();
	}

	@Override
	protected String getName(StatefulFilter obj) {
		return obj.getName();
	}

	@Override
	protected Class<StatefulFilter> getObjectClass() {
		return StatefulFilter.class;
	}

	public Sorting2<StatefulFilter> getSorting() {
		return sorting;
	}

	@Override
	public AdvancedSearch2<StatefulFilter> getSearch() {
		return search;
	}

	public Paging2 getPaging() {
		return paging;
	}

	public Grouping2 getGrouping() {
		return grouping;
	}

	@Override
	public String getDefaultSortColumn() {
		return "name";
	}

	@Override
	public boolean getDefaultSortAscending() {
		return true;
	}

	@Override
	public String getDefaultGroupByColumn() {
		return "";
	}
	
	@Override
	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}

	public boolean implementsASearchConverter() {
		return false;
	}

	@Override
	public boolean isFeatureLicensed() {
		// Uses the same FW license that the properties screen requires for editing.
		return ManagerGlobals.isLicensed(NetworkPluginConstants.FW, this.context);
	}
}
