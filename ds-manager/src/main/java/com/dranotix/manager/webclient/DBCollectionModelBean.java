package com.dranotix.manager.webclient;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class Model for displaying lists (with paging/grouping/sorting) and exporting data.
 *
 * There are many abstract methods in this class that should be overridden.
 *
 */
public abstract class DBCollectionModelBean<T> extends ScreenBean
{
	/**
	 * Stays null until processRequest runs the select, so getList returns null before that.
	 */
	protected List<T> list = null;

	/**
	 * Final so that every list screen runs the same fixed order of steps; subclasses change
	 * behaviour only through the hooks below.
	 */
	@Override
	public final boolean processRequest() throws ModelException, AuthenticationException
	{
		preProcessRequest();

		String settingKey = getSettingKey();

		// Must run before the getters below, which return the helper instances set up here.
		setupHelpers();
		//the following are the helpers that will be used
		Search2<T> search = getSearch();
		Sorting2<T> sorting = getSorting();
		Paging2 paging = getPaging();
		Grouping2 grouping = getGrouping();

		// The search is kept if either the global administrator setting or the subclass asks for
		// it.
		boolean persistSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) || isPersistSearch();

		// When the search is not kept, an empty string is passed as the last search.
		String lastSearch = persistSearch ? getAdministratorSettingAsString(new AdminSettingKey(namespace, settingKey + "search")) : "";



		// Stored values use settingKey plus a suffix, e.g. settingKey "hosts" gives
		// "hostssortAsc". The subclass defaults apply when nothing is stored yet.
		Helpers2.processRequest(
				request,
				sorting,
				paging,
				search,
				grouping,
				"mainTable",
				getAdministratorSettingAsString(new AdminSettingKey(namespace, settingKey + "sortColumnName"), getDefaultSortColumn()),
				getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, settingKey + "sortAsc"), getDefaultSortAscending()),
				getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
				getAdministratorSettingAsString(new AdminSettingKey(namespace, settingKey + "groupByColumnName"), getDefaultGroupByColumn()),
				lastSearch
				);

		//if sorting changed, then update setting
		if (sorting != null && sorting.isChanged())
		{
			// Saved only when the request changed them, so the next request starts from the user's
			// last choice.
			setAdministratorSettingAsString(new AdminSettingKey(namespace, settingKey + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, settingKey + "sortAsc"), sorting.isAsc());
		}

		//if grouping changed, then update setting
		if (grouping != null && grouping.isChanged())
		{
			setAdministratorSettingAsString(new AdminSettingKey(namespace, settingKey + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}

		if (persistSearch)
		{
			// Written on every request while persisting, after Helpers2.processRequest has applied
			// the request parameters to the search.
			saveSearch(search, new AdminSettingKey(namespace, settingKey + "search"));
		}

		// Runs before processCommands so a subclass can rewrite commands that processCommands
		// would not recognise.
		preProcessCommands();

		//process commands
		processCommands();


		// Named-search commands are ignored unless the search is an AdvancedSearch2. Only the save
		// command name includes settingKey.
		if (isCommand("CHANGESEARCH") && search instanceof AdvancedSearch2)
		{
			String name = getArgumentsAsString();
			applySearch(name, (AdvancedSearch2<T>) search, new AdminSettingKey(namespace, settingKey));
		}
		else if (isCommand("SAVESEARCH" + settingKey) && search instanceof AdvancedSearch2)
		{
			String name = getArgumentsAsString();
			saveSearch(name, (AdvancedSearch2<T>) search, new AdminSettingKey(namespace, settingKey));
		}
		else if (isCommand("DELETESEARCH"))
		{
			String name = getArgumentsAsString();
			deleteSearch(name, new AdminSettingKey(namespace, settingKey));

		}


		// An export passes null paging to both preSelect and postSelect, so the whole result is
		// loaded instead of one page.
		boolean isExport = isCommand("EXPORT");

		TNConnection connection = null;
		try
		{
			preDoSelect();

			// The connection is opened only after commands are processed. The finally block closes
			// it whether or not the select succeeds.
			connection = context.beginConnection();

			Criteria crit = new Criteria();

			// Custom criteria and embedded grouping are applied before Helpers2.preSelect adds
			// sorting, paging, search and grouping.
			applyCustomCriteria(crit);

			applyEmbeddedScreenGrouping();


			Helpers2.preSelect(crit, sorting, isExport ? null : paging, search,
					grouping);

			list = doSelect(crit, connection);

			postDoSelect(connection);

			populateSummaryFields(connection);

			assigningHook(connection);

			applyCustomGrouping(connection);

			Helpers2.postSelect(list, crit, sorting, isExport ? null : paging,
					search, grouping, context);

			if (isExport)
			{
				// Non-empty arguments hold the IDs to export, and only matching rows are kept.
				// Empty arguments export the whole unpaged list.
				if (getArgumentsAsString().length() > 0)
				//if there is a list of ids to export, then only export those
				{
					List<T> old = list;

					list = new ArrayList<T>();

					for (T o : old)
					{
						if (argumentsContainsInteger(getID(o)))
						{
							list.add(o);
						}
					}
				}

				privateExport(settingKey, connection);

				String targetName = "";
				Integer targetId = null;
				// The system event names a target only when exactly one row is exported. Otherwise
				// targetId is null and the name is empty.
				if (list.size() == 1)
				{
					targetName = getName(list.get(0));
					targetId = getID(list.get(0));
				}

				SystemEventPeer.saveEvent(getExportSystemEventType(), getObjectClass(), targetId, targetName, connection);

			}
		}
		catch (Exception ex)
		{
			// Any failure in loading or exporting reaches the caller as a ModelException.
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(connection);
		}

		try
		{
			// A second connection is used because the select connection is already closed. The
			// same variable is reused, and the finally block closes this one.
			connection = context.beginConnection();
			postProcessRequest(connection);
		}
		catch (Exception ex)
		{
			throw new ModelException("Post Process Request", ex);
		}
		finally
		{
			context.close(connection);
		}

		return true;
	}


	/**
	 * Initialize any back-end settings that might be needed
	 * @throws ModelException
	 * @throws AuthenticationException
	 */
	protected void preProcessRequest() throws ModelException, AuthenticationException
	{
	}

	/**
	 * This method should setup the helper objects:
	 * paging, sorting, search, grouping
	 */
	protected abstract void setupHelpers();

	/**
	 * If this method returns true, then the search paramaters entered by the
	 * user will be saved in the administrator's settings.
	 * @return
	 */
	protected boolean isPersistSearch()
	{
		return false;
	}

	/**
	 * This method is meant to be used to convert commands that aren't usually
	 * recognized (like edit row command)
	 * so that when processCommands() is called, it won't choke on the command.
	 *
	 * @throws ModelException
	 */
	protected void preProcessCommands() throws ModelException
	{
	}

	/**
	 * This method should process all commands received from the client.
	 * @throws ModelException
	 */
	protected abstract void processCommands() throws ModelException;

	/**
	 * This method can be used to do some fancy footwork before the doSelect()
	 * occurs.
	 *
	 * @throws java.lang.Exception
	 */
	protected void preDoSelect() throws Exception
	{
	}

	/**
	 * This method is provided as a hook to apply any custom criteria to the
	 * current doSelect() call.
	 * @param crit
	 */
	protected void applyCustomCriteria(Criteria crit)
	{
	}

	/**
	 * This method should be overridden to return a list of objects found by the
	 * Peer static method: doSelect(Criteria crit, TNSession connection);
	 * @param crit
	 * @param connection
	 * @return
	 * @throws java.sql.SQLException
	 */
	protected abstract List<T> doSelect(Criteria crit, TNSession connection) throws SQLException;

	/**
	 * Override this method to implement extra processing on the data obtained
	 * via doSelect().
	 * @param connection
	 * @throws java.lang.Exception
	 */
	protected void postDoSelect(TNSession connection) throws Exception
	{
	}

	/**
	 * This method should be used to calculate custom aggregate fields, like
	 * averages, over the set of data acquired via doSelect().
	 * @param connection
	 */
	protected abstract void populateSummaryFields(TNSession connection) throws SQLException;

	/**
	 * Hook called after the summary fields have been populated.
	 * @param connection
	 * @throws java.lang.Exception
	 */
	protected void assigningHook(TNSession connection) throws Exception
	{
	}

	/**
	 * Applies custom grouping specific to the current data object
	 * @param connection
	 * @throws java.sql.SQLException
	 */
	protected void applyCustomGrouping(TNSession connection) throws SQLException
	{
	}

	/**
	 * Hook to apply grouping for an embedded screen before the select.
	 */
	protected void applyEmbeddedScreenGrouping()
	{
	}

	/**
	 * Override this method to run stuff after all the commands have been
	 * executed and everything else has been completed.
	 *
	 * @param connection
	 * @throws java.lang.Exception
	 */
	protected void postProcessRequest(TNSession connection) throws Exception
	{
	}

	public List<T> getList()
	{
		return list;
	}

	/**
	 * Whether the licence covers the list's module; true for lists that belong to no licensed
	 * module.
	 */
	public boolean isFeatureLicensed()
	{
		return true;
	}

	/**
	 * Should return a settingKey for the instance of this class.
	 * @return
	 */
	protected abstract String getSettingKey();
	/**
	 * This method should return the object instance of Sorting2 that is used
	 * for this screen.
	 * @return
	 */
	protected abstract Sorting2<T> getSorting();

	/**
	 * This method should return the object instance of Search2 that is used
	 * for this screen.
	 * @return
	 */
	protected abstract Search2<T> getSearch();

	/**
	 * This method should return the object instance of Paging2 that is used
	 * for this screen.
	 * @return
	 */
	protected abstract Paging2 getPaging();

	/**
	 * This method should return the object instance of Grouping2 that is used
	 * for this screen.
	 *
	 * @return
	 */
	protected abstract Grouping2 getGrouping();

	/**
	 * This method should return a string representing the default sort column
	 *
	 * @return
	 */
	protected abstract String getDefaultSortColumn();

	/**
	 * This method should return a boolean representing the default sort
	 * ascending value.
	 *
	 * @return
	 */
	protected abstract boolean getDefaultSortAscending();

	/**
	 * This method should return the default setting value that should be used
	 * for group by column.
	 * @return
	 */
	protected abstract String getDefaultGroupByColumn();

	/**
	 * This method should return the ID of the given object.
	 * @param object
	 * @return
	 */
	protected abstract Integer getID(T object);

	/**
	 * This method should return a human-readable name for the given object.
	 * @param object
	 */
	protected abstract String getName(T object);

	/**
	 * This method should return the object's class.
	 * @return
	 */
	protected abstract Class<T> getObjectClass();

	/**
	 * This method should return the system event type for an export event.
	 * @return
	 */
	protected abstract SystemEventType getExportSystemEventType();

	/**
	 * Exports the current list, which may have been filtered by ID above, under the given settings
	 * key.
	 */
	private void privateExport(String settingsKey, TNSession connection) throws Exception
	{
		export(settingsKey, getObjectClass(), (List) list, connection);
	}

}
