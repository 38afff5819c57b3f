/*
 * Drives the proxy server list screen. Each request first restores sorting, paging, grouping and
 * optionally the last search from administrator settings, and saves back any changes the request
 * made. It then handles a DUPLICATE or DELETE command on the selected proxy IDs. Finally it
 * reloads the list page for display, or for EXPORT it reloads every matching row, optionally
 * narrowed to the selected ones, and records an export event. The search, sorting, paging and
 * grouping helpers are shared state that the page reads through the getters after processRequest.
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
import com.dranotix.manager.core.command.ProxyDeleteCommand;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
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
 * Bean for the "Proxy Servers" screen.
 */
public class ProxyServersBean extends ScreenBean implements IMultiColumnSearch {
	/**
	 * Rows for the current page, or the exported rows after an EXPORT. Null until processRequest
	 * has loaded them.
	 */
	private List<Proxy> list = null;
	/**
	 * Built with this bean, which gives the search helper its IMultiColumnSearch callbacks.
	 */
	private AdvancedSearch2<Proxy> search = new AdvancedSearch2<Proxy>(this);
	private Sorting2<Proxy> sorting = new Sorting2<Proxy>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();


    /**
     * Prefix for this screen's administrator setting keys, for example "proxyServers." + "sortAsc"
     * gives "proxyServers.sortAsc".
     */
    public static final String SCREEN_SETTING_KEY = "proxyServers.";
    public static final int DIALOG_DEFAULT_WIDTH = 620;
    public static final int DIALOG_DEFAULT_HEIGHT = 800;

	@Override
	public boolean processRequest() throws ModelException {

		// Maps each searchable page column to the field it filters. Only name uses a Proxy
		// constant; the others reuse the column name, including the computed summary fields.
		search.addSearchColumnMap("name", Proxy.NAME);
		search.addSearchColumnMap("summaryDescription", "summaryDescription");
		search.addSearchColumnMap("summaryProtocol", "summaryProtocol");
		search.addSearchColumnMap("address", "address");
		search.addSearchColumnMap("port", "port");
		// Exactly one advanced-search bar is shown.
		search.setNumberOfAdvancedSearchBars(1);

		SortingDefinitions.setSortingForProxys(sorting);
		grouping.setLocale(locale);

		String lastSearch = "";
		// The saved search is restored only while the platform setting to persist advanced
		// searches is on; otherwise the search starts empty.
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
			lastSearch = getAdministratorSettingAsString(
					new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		// Request parameters win over stored settings. When neither gives a value, the defaults
		// are: sort by "name" ascending, the administrator's page size, and no grouping.
		Helpers2.processRequest(request, sorting, paging, search, grouping,
				"mainTable",
				getAdministratorSettingAsString(
						new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "name"),
						getAdministratorSettingAsBoolean(
								new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
								getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
								getAdministratorSettingAsString(
										new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
										lastSearch);

		// Only changes made by this request are written back, so reloading the screen keeps the
		// stored choices.
		if (sorting.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
					sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
		}

		if (grouping.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
		}

		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
			saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
		}
		// Duplicating needs the PROXY_CREATE right. All copies are made in one transaction, so a
		// failure part way leaves none of them.
		if(isCommand("DUPLICATE")){
			if (can(Rights.Right.PROXY_CREATE)){
				TNTransaction transaction = null;
				try{
					transaction = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					String selected = "";
					for (Integer id : ids) {
						Proxy proxy = ProxyPeer.retrieveByPK(id, transaction);
						// Marking the reloaded row as new makes save insert a copy, under a unique
						// variant of the original name, instead of updating the original.
						proxy.setNew(true);
						proxy.setName(ProxyPeer.getUniqueName(proxy.getName(), transaction));
						proxy.save(transaction);
						proxy.auditCreated(transaction);
						// Builds a comma list of the new IDs. For copies with IDs 12 and 13 the
						// client receives mainTableSelectItems([12,13]), which selects the copies.
						if (!selected.isEmpty()){
							selected += ",";
						}
						selected += proxy.getProxyID();
					}
			
					onloadCustom("mainTableSelectItems([" + selected + "])");
					onloadPostParent();
					context.commit(transaction);
				} catch (Exception e){
					log.error("Error unable to create new item: ", e);
					setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
				} finally {
					// If anything fails before the commit, this rollback discards every copy saved
					// so far.
					context.rollback(transaction);
				}
			} else {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		} else if (isCommand("DELETE")) {
			try {
				Integer[] ids = getArgumentsAsIntegers();
				// Rights and referential checks happen inside the command and come back as
				// AuthorizationException or ValidationException, each shown as an error message.
				Command deleteCommand = new ProxyDeleteCommand(Arrays.asList(ids), context);
				deleteCommand.execute();
				onloadPostParent();

			} catch (ValidationException ex){
				setMessage(Severity.ERROR, ex.getMessage(locale));
			} catch (AuthorizationException ex) {
				setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			} catch (Exception e) {
				if(ExceptionUtilities.isIntegrityConstraintViolation(e)){
					//Catch integrity constraint violation - key in use
					setMessage(Severity.WARNING, rm.getString("error.proxyNameInUse"));
				} else {
					//Something else failed
					log.error("Error unable to delete: ", e);
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
				}
			}
		}

		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			// An export passes no paging to the helpers, so every matching row is selected rather
			// than one page.
			boolean isExport = isCommand("EXPORT");

			Criteria crit = new Criteria();
			Helpers2.preSelect(crit, sorting, (isExport ? null : paging), search, grouping);
			list = ProxyPeer.doSelect(crit, connection);
			// Summary fields are filled before postSelect, so the summary columns mapped for
			// search carry values when the list is post-processed.
			ProxyPeer.populateSummaryFields(list, context);
			Helpers2.postSelect(list, crit, sorting, (isExport ? null : paging),  search, grouping, context);


            if (isExport) {
                // A non-empty argument string means the user selected rows. Only proxies whose ID
                // appears in it are exported.
                if (getArgumentsAsString().length() > 0) {
                    // user selected rows to be exported
                    List<Proxy> old = list;
                    list = new ArrayList<Proxy>();
                    for (Proxy o : old) {
                        if (argumentsContainsInteger(o.getProxyID())) {
                            list.add(o);
                        }
                    }
                }

                export(SCREEN_SETTING_KEY, Proxy.class, (List) list, connection);

                // save exported event
                String targetName = "";
                Integer targetId = null;
                // A single exported proxy is named in the event. With zero or several, the event
                // has a null ID and an empty name.
                if (list.size() == 1) {
                    targetName = list.get(0).getName();
                    targetId = list.get(0).getProxyID();
                }
                SystemEventPeer.saveEvent(SystemEvent.Type.PROXY_EXPORTED, Proxy.class, targetId, targetName, connection);
            }

		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(connection);
		}

		return true;
	}

	public List<Proxy> getList() {
		return list;
	}

	public Sorting2<Proxy> getSorting() {
		return sorting;
	}

	public AdvancedSearch2<Proxy> getSearch() {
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
     * No search converter is used, so search values are matched as entered.
     */
    public boolean implementsASearchConverter() {
        return false;
    }
}
