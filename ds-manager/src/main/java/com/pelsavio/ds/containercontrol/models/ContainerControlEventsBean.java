/*
 * Backs the Container Control events list screen. processMultiLevelRequest sets up search columns,
 * sorting, paging and grouping from the request and from settings the administrator saved earlier.
 * It then handles named-search commands and builds the time, host and tag filters. loadData uses
 * those filters to query events, cuts the result to the maximum row count and fills the summary
 * fields. It then either keeps the list for rendering or streams it as a CSV download. The getters
 * expose this state to the view, so they assume both methods have already run.
 */
package com.pelsavio.ds.containercontrol.models;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.tagging.TagSecurityUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.IHostBar;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.ITagFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.ContainerControlEventPeer;
import com.pelsavio.ds.containercontrol.events.ContainerControlJSONEvent;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContainerControlEventsBean extends MultiLevelModelBean implements IHostBar, IMultiColumnSearch<ContainerControlJSONEvent>, ITagFilter {
    /**
     * Key used to store settings for this screen.
     */
    public static final String SCREEN_SETTING_KEY = "containerControlEvents.";

    /**
     * Stays null until loadData runs. After an export it holds only the exported rows.
     */
    private List<ContainerControlJSONEvent> list = null;

    private AdvancedSearch2<ContainerControlJSONEvent> search = new AdvancedSearch2<>(this);
    private Sorting2<ContainerControlJSONEvent> sorting = new Sorting2<>();
    private Paging2 paging = new Paging2();
    private TagFilter tagFilter = new TagFilter();
    /**
     * The filter fields stay null until processMultiLevelRequest builds them, so the getters that
     * read them depend on that call.
     */
    private TimeFilter timeFilter = null;
    private HostFilter hostFilter = null;
    private HostFilterLists hostFilterLists = null;
    private Grouping2 grouping = new Grouping2();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processMultiLevelRequest() throws ModelException {
        // A missing license only shows a message and processing still goes on. Embedded screens
        // get no message.
        if (!isFeatureLicensed() && !isEmbedded()) {
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
        }

        // The search columns and sort definitions must be registered before
        // Helpers2.processRequest parses the request against them.
        ContainerControlEventPeer.addSearchColumnMaps(search);
        search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
        ContainerControlSortingDefinitions.setSortingForContainerControlEvents(sorting);
        grouping.setLocale(locale);

        // set persisted search
        String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search")) : "";
        // With nothing saved, the defaults are descending summaryLogDate, no grouping, and the
        // administrator's page size.
        Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "summaryLogDate"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), false), getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), lastSearch);
        // Only changed sort or grouping choices are written back, so later visits restore them.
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
        if (getParameterAsBoolean("noSearch")) {
            search.setOpen(false);
        }

        // The named-search commands run only on postback. The save command carries the setting
        // key, as in "SAVESEARCHcontainerControlEvents.".
        if (isPostback()) {
            if (isCommand("CHANGESEARCH")) {
                String name = getArgumentsAsString();
                applySearch(name, search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
            } else if (isCommand("SAVESEARCH" + SCREEN_SETTING_KEY)) {
                String name = getArgumentsAsString();
                saveSearch(name, search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
            } else if (isCommand("DELETESEARCH")) {
                String name = getArgumentsAsString();
                deleteSearch(name, new AdminSettingKey(namespace, SCREEN_SETTING_KEY));
            }
        }

        // A bad time filter only shows an error message, and loading continues.
        timeFilter = new TimeFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TIME_FILTER), SCREEN_SETTING_KEY);
        if (timeFilter.getLastError() != null) {
            setMessage(Severity.ERROR, timeFilter.getLastError());
        }

        hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), SCREEN_SETTING_KEY);
        // The host, host-group and security-profile lists are used both to build the host filter
        // criteria and for the filter pickers in the view.
        hostFilterLists = getHostFilterLists(hostFilter);

        // This replaces the empty TagFilter set at field creation with one tied to this screen's
        // settings.
        tagFilter = new TagFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TAG_FILTER), SCREEN_SETTING_KEY);

        // The result of loadData is passed through, so it is false once an export has written the
        // response.
        if (loadData()) {
            return true;
        }

        return false;
    }

    /**
     * Load the relevant information
     *
     * @return returns false if no further processing, true if further processing of the data is requested.
     */
    public boolean loadData() throws ModelException {
        try (TNConnection con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            // An export skips paging, so every row up to the row limit is written.
            boolean isExport = isCommand("EXPORT");
            int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);


            // When the screen belongs to one host, its child hosts are cached on the connection
            // before the query.
            if (isForHost()) {
                getCurrentHost().cacheChildHostForCans(con);
            }

            Criteria crit = new Criteria();
            // One extra row is requested to detect truncation. With a limit of 500, 501 are
            // fetched, and a total above 500 triggers the warning. A limit of 0 or less means no
            // cap.
            if (maxRows > 0) {
                crit.setMaxRows(maxRows + 1);
            }
            // Paging is passed as null on export so that the whole result is selected.
            Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);

            // Time and host restrictions apply to the containercontrolevents table's LogDate and
            // HostID columns.
            timeFilter.appendToCriteria(crit, "containercontrolevents", "LogDate");
            hostFilter.appendToCriteria(crit, "containercontrolevents", "HostID", hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles(), true, con);

            //this will show the total number of 'hidden' events (i.e., those beyond the maxrows) in the search report
            boolean showTotalEventNumInSearch = getAdministratorSettingAsBoolean(
                    PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
            // The unbounded total is computed only when the warning is meant to show how many
            // events were hidden.
            if (showTotalEventNumInSearch) {
                crit.setCalculateUnboundedTotal(true);
            }

            list = ContainerControlEventPeer.doSelect(crit, con);

            if (maxRows > 0) {
                if (crit.getTotal() > maxRows) {
                    if (showTotalEventNumInSearch) {
                        setMessage(Severity.WARNING,
                                PlatformResources.ERROR_RESULTS_TRUNCATED.format(locale, maxRows,
                                        crit.getUnboundedTotal()));
                    } else {
                        setMessage(Severity.WARNING,
                                PlatformResources.ERROR_RESULTS_TRUNCATED_NO_TOTAL.format(locale, maxRows));
                    }
                    // Extra rows are removed from the end, and the total is set to the limit so
                    // paging matches the shortened list.
                    while (list.size() > maxRows) {
                        list.remove(list.size() - 1);
                    }
                    crit.setTotal(maxRows);
                }
            }

            // Host names and tag summaries are filled in before postSelect receives the list.
            ContainerControlEventPeer.populateSummaryFields(list, new HostNameProvider(hostFilterLists.getHosts(), con), new TagSummaryProvider(tagFilter, true), con);

            Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

            if (isExport) {
                try {
                    // When the export arguments name event IDs, only those events are written.
                    // With no arguments, every loaded row is exported.
                    if (getArgumentsAsString().length() > 0) {
                        List<ContainerControlJSONEvent> old = list;
                        list = new ArrayList<>();
                        for (ContainerControlJSONEvent o : old) {
                            if (argumentsContainsLong(o.getContainerControlEventID())) {
                                list.add(o);
                            }
                        }
                    }

                    // The configured encoding is used both in the Content-Type header and by the
                    // CSV writer, so the two always agree.
                    String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
                    response.setContentType("text/csv; charset=" + characterEncoding);
                    addHeaderWithAttachmentFileName(rm.getString("containerControlEvents.exportedFileName") + ".csv", null);
                    ContainerControlEventPeer.toCSV(response.getOutputStream(), characterEncoding, locale, list);
                    response.flushBuffer();

                    // The export audit event is saved only after the CSV has been written and
                    // flushed.
                    SystemEventPeer.saveEvent(ContainerControlPluginConstants.CONTAINER_CONTROL_EVENTS_EXPORTED, con);
                } catch (Exception ex) {
                    // A failed export is handled and also returns false, so the screen is not
                    // rendered into the response.
                    handleExportException(ex);
                    return false;
                }

                // False here tells the caller that the response already holds the CSV.
                return false;
            }

        } catch (SQLException ex) {
            // Only SQL errors are wrapped here. Other export errors are handled in the inner
            // catch.
            throw new ModelException("Error loading data", ex);
        }

        return true;
    }

    public List<ContainerControlJSONEvent> getList() {
        return list;
    }

    @Override
    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    @Override
    public AdvancedSearch2<ContainerControlJSONEvent> getSearch() {
        return search;
    }

    /**
     * This screen supplies no search converter of its own.
     */
    public boolean implementsASearchConverter() {
        return false;
    }

    public Grouping2 getGrouping() {
        return grouping;
    }

    public Paging2 getPaging() {
        return paging;
    }

    public Sorting2<ContainerControlJSONEvent> getSorting() {
        return sorting;
    }

    public TagFilter getTagFilter() {
        return tagFilter;
    }

    public String getTaggingRights(String variableName) {
        // Builds a JavaScript array named after the argument, holding the tagging rights for the
        // events currently listed.
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, TagSecurityUtilities.getRightMap(list, context));
    }

    public int getTimeRange() {
        return timeFilter.getTimeRange();
    }

    /**
     * The time filter's bounds are formatted as separate date and time strings for the user's
     * context.
     */
    public String getFromDate() {
        return DateUtilities.getDate(context, timeFilter.getFrom());
    }

    public String getFromTime() {
        return DateUtilities.getTime(context, timeFilter.getFrom());
    }

    public String getToDate() {
        return DateUtilities.getDate(context, timeFilter.getTo());
    }

    public String getToTime() {
        return DateUtilities.getTime(context, timeFilter.getTo());
    }

    public List<SmartFolder> getSmartFolders() {
        return hostFilterLists.getSmartFolders();
    }

    public List<HostGroup> getHostGroups() {
        return hostFilterLists.getHostGroups();
    }

    public List<SecurityProfile> getSecurityProfiles() {
        return hostFilterLists.getSecurityProfiles();
    }

    public List<LightHost> getHosts() {
        return hostFilterLists.getHosts();
    }

    public TreeviewItem getSmartFolderTreeRoot() {
        return hostFilterLists.getSmartFolderTreeRoot();
    }

    public TreeviewItem getHostGroupTreeRoot() {
        return hostFilterLists.getHostGroupTreeRoot();
    }

    public TreeviewItem getSecurityProfileTreeRoot() {
        return hostFilterLists.getSecurityProfileTreeRoot();
    }

    public HostFilter getHostFilter() {
        return hostFilter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFeatureLicensed() {
        // processMultiLevelRequest consults this check to decide whether to show the license
        // message.
        return ManagerGlobals.isLicensed(ContainerControlPluginConstants.CCTRL, context);
    }
}
