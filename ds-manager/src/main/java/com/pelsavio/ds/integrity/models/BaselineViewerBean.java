/*
 * Builds the sorted, paged, grouped and searchable table of baseline entities for one host, after
 * checking that the user may view that host. processRequest first sets up the search columns,
 * sorting and grouping. It then gives the request and the stored administrator settings to
 * Helpers2.processRequest and writes back any sort, group or search changes. Finally it opens a
 * connection and loads the host's entities through HostBaseline. The Criteria for that load is
 * built by Helpers2.preSelect, and the list is finished by postSelect. The getters expose the list
 * and the helper objects to the view.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.HostBaseline;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.EntityPeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

public class BaselineViewerBean extends ScreenBean implements IMultiColumnSearch<Entity> {

    private List<Entity> list = null;
    /**
     * The search helper is built with this bean, so it can call back into getSettingKey and
     * implementsASearchConverter through IMultiColumnSearch.
     */
    private AdvancedSearch2<Entity> search = new AdvancedSearch2(this);
    private Sorting2<Entity> sorting = new Sorting2();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    private Integer hostID;
    /**
     * Prefix for every administrator setting this screen stores, and also the value of
     * getSettingKey; for example, the sort column is kept under "entities.sortColumnName".
     */
    public static final String SCREEN_SETTING_KEY = "entities.";

    public boolean processRequest() throws ModelException {
        hostID = getParameterAsInteger("hostID");
        // The access check runs before any setting is read or written or any database work starts,
        // so a refused host leaves no stored changes.
        if (canViewHost(hostID) == false) {
            throw new ModelException("Unable to view this host");
        }
        // Search column maps are registered before Helpers2.processRequest parses search input
        // from the request.
        EntityPeer.addSearchColumnMaps(search);

        search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));

        IntegritySortingDefinitions.setSortingForEntities(sorting);
        grouping.setLocale(locale);

        // if persiance is supposed to to disregarded then just pass empty string instandof loading last search from db
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "search"));
        }
        // When no setting is stored, the table sorts by "type" ascending with no grouping, and the
        // page size comes from the platform setting; lastSearch stays "" unless search persistence
        // is on.
        Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable",
                                         getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortColumnName"), "type"),
                                         getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
                                         getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
                                         getAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""),
                                         lastSearch);

        // Sort and group settings are written only when the helper reports a change, so a plain
        // page load does not rewrite them.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }
        // Unlike sort and group, the search is saved on every request while persistence is
        // enabled.
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            saveSearch(search, new AdminSettingKey(this.namespace, SCREEN_SETTING_KEY + "search"));
        }
        // The search bar is closed after the save above, so this flag only affects the current
        // view.
        if (getParameterAsBoolean("noSearch")) {
            //Loading of a search from outside of the search bar. No need to persist this.
            search.setOpen(false);
        }
        if (isPostback()) {
            // A RESETPAGING command is honoured only on postback, and it resets the paging start
            // before the query below uses paging.
            if (isCommand("RESETPAGING")) {
                paging.resetFrom();
            }
        }
        TNConnection con = null;
        try {
            con = context.beginConnection();
            Host currentHost = HostPeer.retrieveByPK(hostID, con);
            // The cast expects the extension stored under the integrity namespace to be an
            // IntegrityHost; anything else fails inside the try and becomes a ModelException.
            IntegrityHost currentIntegrityHost = (IntegrityHost)currentHost.getExtension(IntegrityPluginConstants.NAMESPACE);
            // state 2: baseline rebuild in progress
            if (currentIntegrityHost.getRebuildBaselineState() == 2) {
                setMessage(Severity.WARNING, rm.getString("baslineeViewer.rebuildInProgress"));
            }
            // Order matters: crit is filled by preSelect before the HostBaseline query uses it,
            // and postSelect receives the list only after summary fields are populated.
            Criteria crit = new Criteria();
            Helpers2.preSelect(crit, sorting, paging, search, grouping);
            list = new HostBaseline(currentHost, true, crit, con).getEntities();
            EntityPeer.populateSummaryFields(list, locale, con);
            Helpers2.postSelect(list, crit, sorting, paging, search, grouping, context);
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            this.context.close(con);
        }
        return true;
    }

    public List<Entity> getList() {
        return list;
    }

    public Sorting2<Entity> getSorting() {
        return sorting;
    }

    @Override
    public AdvancedSearch2<Entity> getSearch() {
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

    public Integer getHostID() {
        return this.hostID;
    }

    /**
     * Returning false tells the search helper that this screen supplies no search converter.
     */
    public boolean implementsASearchConverter() {
        return false;
    }
}
