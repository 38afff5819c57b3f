/*
 * Backs the IP lists table screen. Each request configures search columns and sorting, then
 * applies paging, sorting, grouping and search from the request. Sort and grouping are saved in
 * administrator settings, and the search is saved too when that option is on. DUPLICATE and DELETE
 * act on the selected ids before the list is loaded, so the table shows their results. The query
 * runs between the Helpers2 preSelect and postSelect calls. EXPORT skips paging, may narrow the
 * result to the selected ids, writes the export and records a system event.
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
import com.dranotix.manager.core.command.IPListDeleteCommand;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPListsBean extends ScreenBean implements IMultiColumnSearch {
    private List<IPList> list = null;
    /**
     * The search columns and sorting definitions are set again at the start of each
     * processRequest.
     */
    private AdvancedSearch2<IPList> search = new AdvancedSearch2(this);
    private Sorting2<IPList> sorting = new Sorting2();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * Prefix for this screen's administrator setting keys, for example iPLists.sortAsc.
     */
    public static final String SCREEN_SETTING_KEY = "iPLists.";

    public IPListsBean() {
    }

    @Override
    public boolean processRequest() throws ModelException {
        search.addSearchColumnMap("name", "iplists", "Name", Types.VARCHAR);
        search.addSearchColumnMap("summaryDescription", "summaryDescription");
        search.addSearchColumnMap("details", "details");

        search.setNumberOfAdvancedSearchBars(1);

        SortingDefinitions.setSortingForIPLists(sorting);
        grouping.setLocale(locale);

        // When search persistence is off, an empty last search is passed instead of the stored
        // one.
        String lastSearch = null;
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        } else {
            lastSearch = "";
        }

        // Stored settings supply the defaults passed along with the request. Without saved values,
        // the table sorts by name ascending, has no grouping and uses the administrator page size.
        Helpers2.processRequest(request,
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

        // Sort and grouping choices are written back only when they changed on this request.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());

        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }

        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // Duplicates run in one transaction. Each selected list is reloaded, marked new, given a
        // unique name and an empty TBUID, then saved as a new row and audited. The new ids are
        // joined with commas; copies saved as 12 and 15 give mainTableSelectItems([12,15]), so the
        // page selects the copies.
        if (isCommand("DUPLICATE")) {
            if (can(Rights.Right.IP_LIST_CREATE)) {
                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();

                    Integer[] ids = getArgumentsAsIntegers();
                    String selected = "";
                    for (Integer id : ids) {
                        IPList iPList = IPListPeer.retrieveByPK(id, transaction);
                        iPList.setNew(true);
                        iPList.setName(IPListPeer.getUniqueName(iPList.getName(), transaction));
                        //remove the TBUID
                        iPList.setTBUID("");
                        iPList.save(transaction);
                        iPList.auditCreated(transaction);

                        if (!selected.isEmpty()) {
                            selected += ",";
                        }
                        selected += iPList.getIPListID();
                    }
                    onloadCustom("mainTableSelectItems([" + selected + "])");

                    context.commit(transaction);
                } catch (Exception e) {
                    log.error("Error unable to create new item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                } finally {
                    context.rollback(transaction);
                }
            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }
        // DELETE passes all selected ids to one command. An integrity constraint violation is
        // reported as a list still in use, and other unexpected failures are logged.
        if (isCommand("DELETE")) {
            try {
                Integer[] ids = getArgumentsAsIntegers();

                IPListDeleteCommand deleteCommand = new IPListDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
            } catch (ValidationException ex) {
                setMessage(Severity.ERROR, ex.getMessage(locale));
            } catch (AuthorizationException ae) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (Exception e) {
                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                    setMessage(Severity.WARNING, rm.getString("error.iPListInUse"));
                } else {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }
        }
        TNConnection connection = null;
        try {
            connection = context.beginConnection();


            boolean isExport = isCommand("EXPORT");

            Criteria crit = new Criteria();
            //paging is for display only, so an export covers every item
            Helpers2.preSelect(crit, sorting, (isExport ? null : paging), search, grouping);

            list = IPListPeer.doSelect(crit, connection);
            // Summary fields are filled before postSelect runs, so postSelect works on populated
            // items.
            IPListPeer.populateSummaryFields(list, context);

            Helpers2.postSelect(list, crit, sorting, (isExport ? null : paging), search, grouping, context);

            if (isExport) {
                // With arguments present, only lists whose ids are among them are exported. With
                // no arguments, the whole search result is exported across all pages.
                if (getArgumentsAsString().length() > 0) {
                    List<IPList> old = list;
                    list = new ArrayList<IPList>();
                    for (IPList o : old) {
                        if (argumentsContainsInteger(o.getIPListID())) {
                            list.add(o);
                        }
                    }
                }
                export("iPLists.", IPList.class, (List) list, connection);

                // The event names a target only when exactly one list was exported; otherwise it
                // carries an empty name and a null id.
                String targetName = "";
                Integer targetId = null;
                if (list.size() == 1) {
                    targetName = list.get(0).getName();
                    targetId = list.get(0).getIPListID();
                }
                SystemEventPeer.saveEvent(SystemEvent.Type.IP_LIST_EXPORTED, IPList.class, targetId, targetName, connection);
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            // Runs on every path, including export and load failures.
            context.close(connection);
        }
        return true;
    }

    public List<IPList> getList() {
        return list;
    }

    public Sorting2<IPList> getSorting() {
        return sorting;
    }

    public AdvancedSearch2<IPList> getSearch() {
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
     * Reports that no search converter is provided for the multi-column search.
     */
    public boolean implementsASearchConverter() {
        return false;
    }
}
