/*
 * Drives the port-list screen. Each request sets up search columns, sorting, paging and grouping,
 * restores the administrator's saved view settings and stores any changes to them. It then runs at
 * most one of the DUPLICATE, DELETE, CHECKOUT or CANCELCHECKOUT commands on the selected IDs, each
 * in its own transaction. Finally it reloads the list on one connection, with criteria built
 * before the select and refined after it. EXPORT skips paging, can narrow the list to the selected
 * IDs, and records a system event.
 */
package com.dranotix.manager.webclient.screens;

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
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.PortListDeleteCommand;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PortListsBean extends ScreenBean implements IMultiColumnSearch<PortList> {
	private List<PortList> list = null;
	private AdvancedSearch2<PortList> search = new AdvancedSearch2<PortList>(this);
	private Sorting2<PortList> sorting = new Sorting2<PortList>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
    /**
     * Prefix for every per-screen admin setting read or written here, so keys become, for example,
     * "portLists.sortColumnName" or "portLists.search".
     */
    public static final String SCREEN_SETTING_KEY = "portLists.";
    
	
	@Override
	public boolean processRequest() throws ModelException {
		search.addSearchColumnMap("name", "portlists", "Name", Types.VARCHAR);
		search.addSearchColumnMap("summaryDescription", "summaryDescription");
		search.addSearchColumnMap("details", "details");
		search.setNumberOfAdvancedSearchBars(1);
		SortingDefinitions.setSortingForPortLists(sorting);
		grouping.setLocale(locale);
		// When search persistence is off, an empty string is passed so no stored search is
		// restored.
		String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : "";
		// Fallbacks when nothing is stored: sort by "name" ascending, page size from the platform
		// setting, and no grouping.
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
		// Sort and grouping settings are written back only when this request changed them.
		if (sorting.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}
		if (grouping.isChanged()) {
			 setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}
		
		// With persistence on, the current search is saved on every request, not only when it
		// changed.
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}
		
		if (isCommand("DUPLICATE")) {
			// Duplicating needs the create right; without it only an error message is shown.
			if (can(Rights.Right.PORT_LIST_CREATE)) {
				// duplicate the port list
				TNTransaction transaction = null;
				try {
					transaction = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					String selected = "";
					for (Integer id : ids) {
						PortList portList = PortListPeer.retrieveByPK(id, transaction);
						// Marking the loaded row new makes save insert a copy under a fresh ID.
						// The name is made unique, and TBUID and version are cleared.
						portList.setNew(true);
						portList.setName(PortListPeer.getUniqueName(portList.getName(), transaction));
						portList.setTBUID("");
						portList.setVersion("");
						portList.save(transaction);
						portList.auditCreated(transaction);
						
						// Builds a comma-separated ID list; copies with new IDs 12 and 13 give
						// "12,13".
						if (!selected.isEmpty()) {
							selected += ",";
						}
						selected += portList.getPortListID();
					}
					// The page script selects the new copies once the table reloads.
					onloadCustom("mainTableSelectItems([" + selected + "])");
					context.commit(transaction);
				} catch (Exception e) {
					log.error("Error unable to create new item: ", e); //$NON-NLS-1$
					setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
				}  finally {
					// Runs on every path. When the commit is not reached, this is the step that
					// ends the open transaction.
					context.rollback(transaction);
				}
			} else {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		} else if (isCommand("DELETE")) {
			try {
				Integer[] ids = getArgumentsAsIntegers();
				// Rights checks and validation happen inside the delete command and come back as
				// the exceptions caught below.
				Command deleteCommand = new PortListDeleteCommand(Arrays.asList(ids), context);
				deleteCommand.execute();
			} catch (ValidationException ex) {
				setMessage(Severity.ERROR, ex.getMessage(locale));
			} catch (AuthorizationException ex) {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			} catch (Exception e) {
				// A constraint violation means another object still refers to the port list, so a
				// warning is shown instead of a logged error.
				if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
					setMessage(Severity.WARNING, rm.getString("error.portListInUse"));
				} else {
					log.error("Error unable to delete: ", e); //$NON-NLS-1$
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
				}
			}
		} else if (isCommand("CHECKOUT")) {
			// Outside editor mode the command is ignored with no message.
			if (isEditorMode()) {
				TNTransaction t = null;
				try {
					t = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<PortList> portLists = PortListPeer.doSelect(new Criteria().where("PortListID", Where.IN, Types.INTEGER, ids), t);
					// Summary fields must be filled from the checked-out records before the
					// checked-in flag can be read.
					PortListPeer.populateSummaryFields(portLists, locale, CheckedOutObjectPeer.doSelect(new Criteria(), t));
					List<PortList> checkedInPortLists = new ArrayList<>();
					for (PortList portList : portLists) {
						// Only checked-in lists are passed on, so selected lists in other states
						// are skipped.
						if (portList.isSummaryVersionControlCheckedIn()) {
							checkedInPortLists.add(portList);
						}
					}
					SourceControlUtilities.checkOutOne(checkedInPortLists, t);
					context.commit(t);
				} catch (Exception e) {
					log.error("Error unable to check out: ", e);
					setMessage(Severity.ERROR, e.getMessage());
				} finally {
					context.rollback(t);
				}
			}
		} else if (isCommand("CANCELCHECKOUT")) {
			if (isEditorMode()) {
				TNTransaction t = null;
				try {
					t = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<PortList> portLists = PortListPeer.doSelect(new Criteria().where("PortListID", Where.IN, Types.INTEGER, ids), t);
					PortListPeer.populateSummaryFields(portLists, locale, CheckedOutObjectPeer.doSelect(new Criteria(), t));
					List<PortList> checkedOutPortLists = new ArrayList<>();
					for (PortList portList : portLists) {
						// Only lists that are currently checked out can have their checkout
						// cancelled; others in the selection are dropped.
						if (portList.isSummaryVersionControlCheckedOut()) {
							checkedOutPortLists.add(portList);
						}
					}
					SourceControlUtilities.cancelCheckOutOne(checkedOutPortLists, t);
					context.commit(t);
				} catch (Exception e) {
					log.error("Error unable to cancel out: ", e);
					setMessage(Severity.ERROR, e.getMessage());
				} finally {
					context.rollback(t);
				}
			}
		}

		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			boolean isExport = isCommand("EXPORT"); 
			Criteria crit = new Criteria();
			// Export passes null paging so every row matching the search is fetched, not just the
			// current page.
			Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);
			list = PortListPeer.doSelect(crit, connection);
            // Checked-out records are loaded only in editor mode; otherwise null is passed.
            PortListPeer.populateSummaryFields(list, locale, isEditorMode() ? CheckedOutObjectPeer.doSelect(new Criteria(), connection) : null);
			Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

			if (isExport) {
				// With arguments, only the selected rows are exported; the arguments "4,9" keep
				// lists 4 and 9. With no arguments, all matching rows are exported.
				if (getArgumentsAsString().length() > 0) {
					List<PortList> old = list;
					list = new ArrayList<PortList>();
					for (PortList o : old) {
						if (argumentsContainsInteger(o.getPortListID())) {
							list.add(o);
						}
					}
				}
				export(SCREEN_SETTING_KEY, PortList.class, (List) list, connection);
				String targetName = "";
				Integer targetId = null;
				// The event names a target only when exactly one list was exported; otherwise the
				// ID is null and the name is empty.
				if (list.size() == 1) {
					targetName = list.get(0).getName();
					targetId = list.get(0).getPortListID();
				}
				SystemEventPeer.saveEvent(SystemEvent.Type.PORT_LIST_EXPORTED, PortList.class, targetId, targetName, connection);
			}
		} catch (Exception ex) {
			// Any load or export failure, including a failure to open the connection, surfaces as
			// a ModelException.
			throw new ModelException("Error loading data", ex);
		} finally {
			// The connection is closed whether or not the load succeeded.
			context.close(connection);
		}
		return true;
	}

	public List<PortList> getList() {
		return list;
	}

	public Sorting2<PortList> getSorting() {
		return sorting;
	}

	public AdvancedSearch2<PortList> getSearch() {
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
     * Reports that no search converter is supplied for this screen's columns.
     */
    public boolean implementsASearchConverter() {
    	return false;
    }
}
