/*
 * Drives the searchable list of rule contexts. Each request declares the search columns and
 * restores sorting, paging, grouping and, if enabled, the last search from administrator settings,
 * writing back any changes the user made. It then runs a DUPLICATE or DELETE command, and only
 * after that selects the rows to show or export, so the list reflects what this request changed.
 * The view reads the list and the helper objects through the getters.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.RuleContextDeleteCommand;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* The list can generate the following outputs: Export
* 
*/
/**
 * Rule Context search screen
 *
 */
public class RuleContextsBean extends ScreenBean implements IMultiColumnSearch<RuleContext>
{
	/**
	 * Null until processRequest completes the data selection.
	 */
	private List<RuleContext> list = null;
	private AdvancedSearch2<RuleContext> search = new AdvancedSearch2<RuleContext>(this);
	private Sorting2<RuleContext> sorting = new Sorting2<RuleContext>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	/**
	 * Prefix for this screen's administrator setting keys; for example, the sort direction is
	 * stored under "ruleContexts.sortAsc".
	 */
	public static final String SCREEN_SETTING_KEY = "ruleContexts.";
	
	public boolean processRequest() throws ModelException
	{
		// declare all the selectable search criteria for this table
		search.addSearchColumnMap("name", "rulecontexts", "Name", Types.VARCHAR);
		search.addSearchColumnMap("summaryDescription");
		search.addSearchColumnMap("summaryOnDomainStatus");

		search.setNumberOfAdvancedSearchBars(1);

		NetworkSortingDefinitions.setSortingForRuleContexts(sorting);
		grouping.setLocale(locale);

		// only grab search if doing it from user persisted settings.
		String lastSearch = "";
		// When search persistence is off, lastSearch stays empty and no earlier search is
		// restored.
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
			lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));

		// Defaults are a sort by name in ascending order, no grouping, and the page size from the
		// administrator settings.
		Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
				getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
				getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), 
				getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
				lastSearch);
		
		// save any user changes to list settings
		if (sorting.isChanged())
		{
			// Written back only when the user changed the sort in this request.
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}

		// Stores an empty string when grouping is cleared, which matches the empty default passed
		// at the restore step.
		if (grouping.isChanged())
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());

		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		
		//
		// perform active actions on the table
		//
		if (this.isCommand("DUPLICATE"))
		{
			// Duplicating requires the create right; without it, an error message is shown and
			// nothing is copied.
			if(can(NetworkPluginConstants.RULE_CONTEXT_CREATE))
			{
			TNTransaction transaction = null;
			try
			{
					transaction = context.beginTransaction();
				// Each selected ID is loaded and saved as a new row in one transaction. Its rule
				// XML is read while the object still refers to the stored row and is then set on
				// the copy, together with a unique name and an empty TBUID.
				Integer[] ids = getArgumentsAsIntegers();
				String selected = "";
				for (Integer id : ids)
				{
					RuleContext ruleContext = RuleContextPeer.retrieveByPK(id, transaction);
					String ruleXML = ruleContext.getRuleXML(transaction);
					
					ruleContext.setNew(true);
					ruleContext.setName(RuleContextPeer.getUniqueName(ruleContext.getName(), transaction));
					ruleContext.setTBUID("");
					ruleContext.setRuleXML(ruleXML, null);
						ruleContext.save(transaction);
						ruleContext.auditCreated(transaction);
					
					// Collects the new IDs separated by commas: copies with IDs 4 and 9 give
					// "4,9", so the list selects both copies.
					if (!selected.isEmpty())
						selected += ",";
					selected += ruleContext.getRuleContextID();
				}
				
				onloadCustom("mainTableSelectItems([" + selected + "])");
					
					// Commit comes only after every ID has been copied. An exception on any ID
					// skips it, shows a warning, and the finally block rolls the transaction back.
					context.commit(transaction);
			}
			catch (Exception e)
			{
				log.error("Error unable to create new item: ", e);
				this.setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));									
			}
			finally
			{
					context.rollback(transaction);
			}
			}
			else
			{
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		}

		if (this.isCommand("DELETE"))
		{
			try
			{
				Integer[] toDelete = getArgumentsAsIntegers();
				
				// All selected IDs go to one delete command.
				RuleContextDeleteCommand cmd = new RuleContextDeleteCommand(Arrays.asList(toDelete), context);
				cmd.execute();
			}
			catch(AuthorizationException ae)
			{
				this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
			catch (ValidationException e)
			{
				this.setMessage(ScreenBean.Severity.ERROR, e.getMessage(locale));
			}
			catch (Exception e)
			{
				// An integrity constraint violation is reported as an in-use warning and is not
				// logged.
				if (ExceptionUtilities.isIntegrityConstraintViolation(e))
				{
					this.setMessage(ScreenBean.Severity.WARNING, rm.getString("error.ruleContextInUse"));
				}
				else
				{
					log.error("Error unable to delete: ", e);
					this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));					
				}
			}
		}
		
		// do last as post command actions may have modified the data
		TNConnection connection = null;
		try
		{
			connection = context.beginConnection();

			// An export passes null for paging, so all matching rows are selected instead of a
			// single page.
			boolean isExport = isCommand("EXPORT"); 

			// build our criterion for selecting data
			Criteria crit = new Criteria();
			Helpers2.preSelect(crit, sorting, (isExport ? null : paging), search, grouping);
			
			// Select data from the database
			list = RuleContextPeer.doSelect(crit, connection);
			
			// do post actions to translate to real data based on grouping, sorting and paging
			RuleContextPeer.populateSummaryFields(list, locale);
			// Summary fields are filled before postSelect so they are set on the list it receives.
			Helpers2.postSelect(list, crit, sorting, (isExport ? null : paging), search, grouping, context);
			
			if (isExport)
			{
				// A non-empty argument string limits the export to rows whose IDs appear in it;
				// with no arguments, all matching rows are exported.
				if (getArgumentsAsString().length() > 0)
				{
					List<RuleContext> old = list;
					list = new ArrayList<RuleContext>();
					for (RuleContext o : old)
					{
						if (this.argumentsContainsInteger(o.getRuleContextID()))
						{
							list.add(o);
						}
					}
				}
				export(SCREEN_SETTING_KEY, RuleContext.class, list, connection);
				String targetName = "";
				Integer targetId = null;
				// The export event records a name and ID only when exactly one row was exported;
				// otherwise it gets a null ID and an empty name.
				if (list.size() == 1)
				{
					targetName = list.get(0).getName();
					targetId = list.get(0).getRuleContextID();
				}
				SystemEventPeer.saveEvent(NetworkPluginConstants.RULE_CONTEXT_EXPORTED, RuleContext.class, targetId, targetName, connection);
			}

			
		}
		catch (Exception e)
		{
			throw new ModelException("Error loading data", e);
		}
		finally
		{
			// The connection is closed even when the selection or the export throws.
			context.close(connection);
		}
		
		return true;
	}

	public List<RuleContext> getList()
	{
		return list;
	}

	public Sorting2<RuleContext> getSorting()
	{
		return sorting;
	}
	
	@Override
	public AdvancedSearch2<RuleContext> getSearch()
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

	public boolean implementsASearchConverter()
	{
		return false;
	}
}
