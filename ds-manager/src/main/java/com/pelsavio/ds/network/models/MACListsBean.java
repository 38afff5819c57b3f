/*
 * Drives the MAC lists table page. Each request sets up search, sorting, paging and grouping from
 * the request and from per-administrator settings, then saves any changes back under keys that
 * start with SCREEN_SETTING_KEY. It then handles the DUPLICATE and DELETE commands, and only after
 * that selects the rows, so the list shown already reflects those changes. An EXPORT command
 * reuses the same query without paging, optionally narrows it to the selected IDs, and records a
 * system event.
 */
package com.pelsavio.ds.network.models;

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
import com.pelsavio.ds.network.core.command.MACListDeleteCommand;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ScreenBean for the MAC lists page
 *
 */
public class MACListsBean extends ScreenBean implements IMultiColumnSearch<MACList> {

    private List<MACList> list = null;
    private AdvancedSearch2<MACList> search = new AdvancedSearch2<>(this);
    private Sorting2<MACList> sorting = new Sorting2();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();

    /**
     * Prefix for this screen's administrator settings, for example "mACLists." + "sortAsc" gives
     * the key "mACLists.sortAsc".
     */
    public static final String SCREEN_SETTING_KEY = "mACLists.";

    @Override
    public boolean processRequest() throws ModelException {

        // "name" maps to the Name column of maclists as a VARCHAR, while the two summary keys map
        // to names of their own without a table.
        search.addSearchColumnMap("name", "maclists", "Name", Types.VARCHAR);
        search.addSearchColumnMap("summaryDescription", "summaryDescription");
        search.addSearchColumnMap("details", "details");

        search.setNumberOfAdvancedSearchBars(1);

        // sorting
        NetworkSortingDefinitions.setSortingForMACLists(sorting);

        // grouping
        grouping.setLocale(locale);

        // The saved search is restored only when the persist-advanced-search setting is on;
        // otherwise Helpers2 gets an empty search.
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // With no stored settings, the table sorts by "name" ascending, uses no grouping, and
        // takes its page size from the global page-size setting.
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
                lastSearch
        );

        // Settings are written only when the request changed them, so plain page loads do not
        // rewrite them.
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

        if (isCommand("DUPLICATE")) {
            if (can(NetworkPluginConstants.MAC_LIST_CREATE)) {
                TNTransaction transaction = null;

                try {
                    transaction = context.beginTransaction();
                    // Each selected ID is copied as a new row inside one transaction, so the
                    // commit stores the whole batch or none of it.
                    Integer[] ids = getArgumentsAsIntegers();
                    String selected = "";

                    for (Integer id : ids) {
                        MACList mACList = MACListPeer.retrieveByPK(id, transaction);
                        // Marking the row new and clearing its TBUID makes save insert a separate
                        // record instead of updating the source, and getUniqueName gives the copy
                        // a name not already in use.
                        mACList.setNew(true);
                        mACList.setName(MACListPeer.getUniqueName(mACList.getName(), transaction));
                        mACList.setTBUID("");
                        mACList.save(transaction);
                        mACList.auditCreated(transaction);
                        // Builds a comma-separated ID list; for example, copies saved with IDs 12
                        // and 13 yield "mainTableSelectItems([12,13])", which selects them in the
                        // table.
                        if (!selected.isEmpty()) {
                            selected += ",";
                        }
                        selected += mACList.getMACListID();
                    }
                    onloadCustom("mainTableSelectItems([" + selected + "])");
                    context.commit(transaction);

                } catch (Exception e) {
                    log.error("Error unable to create new item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                } finally {
                    // This runs on every path; if an exception stops the loop before commit, the
                    // same uncommitted transaction is rolled back.
                    context.rollback(transaction);
                }

            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }

        if (isCommand("DELETE")) {
            try {
                Integer[] ids = getArgumentsAsIntegers();
                // MACListDeleteCommand performs the rights check itself, and an
                // AuthorizationException becomes the rights message below.
                MACListDeleteCommand deleteCommand = new MACListDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
            } catch (AuthorizationException ae) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (Exception e) {
                // An integrity violation is reported as the list still being in use instead of as
                // a generic delete failure.
                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                    setMessage(Severity.WARNING, rm.getString("error.mACListInUse"));
                } else {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }
        }

        TNConnection connection = null;
        try {
            boolean isExport = isCommand("EXPORT");
            connection = context.beginConnection();
            Criteria crit = new Criteria();

            //apply base search, sort, grouping and paging
            Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);

            list = MACListPeer.doSelect(crit, connection);
            // Summary fields are filled in for the locale before postSelect, which gets the
            // completed rows.
            MACListPeer.populateSummaryFields(list, locale);

            Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

            if (isExport) {
                // A non-empty argument limits the export to the selected IDs; with no argument,
                // every row that matches the search is exported.
                if (getArgumentsAsString().length() > 0) {
                    List<MACList> old = list;
                    list = new ArrayList<>();
                    for (MACList o : old) {
                        final Integer mACListID = o.getMACListID();
                        if (argumentsContainsInteger(mACListID)) {
                            list.add(o);
                        }
                    }
                }
                export(SCREEN_SETTING_KEY, MACList.class, list, connection);

                //security log
                String targetName = "";
                // The event names its target only when exactly one list was exported; otherwise
                // the ID stays null and the name empty.
                Integer targetId = null;
                if (list.size() == 1) {
                    targetName = list.get(0).getName();
                    targetId = list.get(0).getMACListID();
                }
                SystemEventPeer.saveEvent(NetworkPluginConstants.MAC_LIST_EXPORTED, MACList.class, targetId, targetName, connection);
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            // This also runs when beginConnection threw, in which case connection is still null.
            context.close(connection);
        }
        return true;
    }


    public List<MACList> getList() {
        return list;
    }

    public Sorting2<MACList> getSorting() {
        return sorting;
    }

    public AdvancedSearch2<MACList> getSearch() {
        return search;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

    @Override
    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    /**
     * Returns false: this screen supplies no search converter.
     */
    public boolean implementsASearchConverter() {
        return false;
    }
}
