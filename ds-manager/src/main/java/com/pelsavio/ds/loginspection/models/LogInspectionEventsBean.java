/*
 * Drives a screen that lists log inspection events. processMultiLevelRequest restores search,
 * sort, grouping and paging state, builds fresh time, host and tag filters, and applies any
 * saved-search command. It then runs one query on a read-uncommitted connection, caps the rows,
 * fills in display fields, and either keeps the list for the view or streams it as CSV. The
 * getters expose that per-request state to the page. Those backed by the filters or host lists
 * work only after processMultiLevelRequest has run, because those fields start null.
 */
package com.pelsavio.ds.loginspection.models;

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
import com.dranotix.manager.core.db.SearchConverter;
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
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.loginspection.util.LogInspectionNameProvider;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.List;

public class LogInspectionEventsBean extends MultiLevelModelBean implements IHostBar,
        IMultiColumnSearch<LogInspectionJSONEvent>, ITagFilter {

    /**
     * Holds the current request's result rows. It stays null until the query runs. A selective
     * export replaces it with a filtered copy.
     */
    private List<LogInspectionJSONEvent> list = null;
    /**
     * Receives this bean as its IMultiColumnSearch callback, so the search can reach the bean's
     * column handling.
     */
    private AdvancedSearch2<LogInspectionJSONEvent> search = new AdvancedSearch2<LogInspectionJSONEvent>(this);
    private Sorting2<LogInspectionJSONEvent> sorting = new Sorting2<LogInspectionJSONEvent>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    private TagFilter tagFilter = new TagFilter();
    /**
     * These three fields are rebuilt on every request, and the getters dereference them without
     * null checks.
     */
    private TimeFilter timeFilter = null;
    private HostFilter hostFilter = null;
    private HostFilterLists hostFilterLists = null;
    /**
     * Prefixes every per-screen admin setting key, as in "logInspectionEvents.sortAsc". It is also
     * appended to the save-search command name.
     */
    public static final String SCREEN_SETTING_KEY = "logInspectionEvents.";
    public static final int DIALOG_DEFAULT_WIDTH = 800;
    public static final int DIALOG_DEFAULT_HEIGHT = 500;

    /**
     * Returns true when the page should render. It returns false after an export, because the
     * response body has already been written. A license warning only sets a message and does not
     * stop processing.
     */
    public boolean processMultiLevelRequest() throws ModelException {
        if (!isFeatureLicensed() && !isEmbedded()) {
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
        }

        // Registers the column maps before Helpers2.processRequest reads the request, so search
        // parameters can resolve to columns.
        LogInspectionEventPeer.addSearchColumnMaps(search);
        search.setNumberOfAdvancedSearchBars(
                Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));

        LogInspectionSortingDefinitions.setSortingForLogInspectionEvents(sorting);
        grouping.setLocale(locale);

        // Stays empty unless search persistence is on, so no earlier search is restored by
        // default.
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        // Defaults come from admin settings: sort by summaryLogDate descending (sortAsc false),
        // the configured page size, and no grouping.
        Helpers2.processRequest(request, sorting, paging, search, grouping,
                                "mainTable", 
                                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "summaryLogDate"),
                                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), false),
                                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
                                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), ""), lastSearch);
        // Writes sort and grouping settings back only when the request changed them, which keeps
        // them across visits.
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }
        // Stores the search that is now in effect, so the next visit can restore it through
        // lastSearch.
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            saveSearch(search, new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }

        if (getParameterAsBoolean("noSearch")) {
            search.setOpen(false);
        }

        // A time filter error is shown as a message, but loading continues with whatever the
        // filter holds.
        timeFilter = new TimeFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TIME_FILTER), SCREEN_SETTING_KEY);
        if (timeFilter.getLastError() != null) {
            setMessage(ScreenBean.Severity.ERROR, timeFilter.getLastError());
        }

        hostFilter = new HostFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_HOST_FILTER), SCREEN_SETTING_KEY);
        // The resolved host lists feed the search converter, the host filter criteria and the host
        // name lookup below.
        hostFilterLists = getHostFilterLists(hostFilter);

        tagFilter = new TagFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TAG_FILTER), SCREEN_SETTING_KEY);

        // Each command acts on a saved search named by the request arguments. The save command
        // must match the prefixed name, for example "SAVESEARCHlogInspectionEvents.".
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

        TNConnection con = null;
        try {
            // Uses one connection for every query and for the export event. The finally block
            // closes it.
            con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
            boolean isExport = isCommand("EXPORT");

            final int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);
            // On a host-scoped view, child host data is cached on this connection before the
            // filters use it.
            if (isForHost()) {
                getCurrentHost().cacheChildHostForCans(con);
            }

            Criteria crit = new Criteria();
            // Asks for one row more than the cap so an overflow can be detected. With maxRows
            // 1000, up to 1001 rows return and the 1001st triggers truncation. A value of zero or
            // less leaves the query uncapped.
            if (maxRows > 0) {
                crit.setMaxRows(maxRows + 1);
            }

            // All rules are loaded without conditions and handed to the search converter.
            List<LightLogInspectionRule> rules = LightLogInspectionRulePeer.doSelect(new Criteria(), con);

            SearchConverter searchConverter = LogInspectionEventPeer.getSearchConverter(search, hostFilterLists.getHosts(), rules, rm);
            searchConverter.convertSearchToDatabaseSearch(context);
            // An object-type search left after conversion is only logged, and the query still
            // runs.
            if (search.isObjectSearchType()) {
                log.warn("Conversion of the search was not complete, this will cause simple search to perform incorrectly");
            }

            // Passing null paging for an export means every row up to the cap is written, not just
            // the current page.
            Helpers2.preSelect(crit, sorting, isExport ? null : paging, search, grouping);
            // Each filter adds its conditions against the named loginspectionevents column:
            // LogDate, HostID or TagSetID.
            timeFilter.appendToCriteria(crit, "loginspectionevents", "LogDate");
            hostFilter.appendToCriteria(crit, "loginspectionevents", "HostID", hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles(), true, con);
            tagFilter.appendToCriteria(crit, "loginspectionevents", "TagSetID", con);

            final boolean showTotalEventNumInSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
            if (showTotalEventNumInSearch) {
                // The unbounded total is needed only for the truncation message that reports the
                // full match count.
                crit.setCalculateUnboundedTotal(true);
            }
            list = LogInspectionEventPeer.doSelect(crit, con);
            // With maxRows 1000 and a total of 1001, rows are dropped from the end until 1000
            // remain. The total is then set to 1000 so paging matches the trimmed list.
            if (maxRows > 0 && crit.getTotal() > maxRows) {
                if (showTotalEventNumInSearch) {
                    setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED.format(locale, maxRows, crit.getUnboundedTotal()));
                } else {
                    setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED_NO_TOTAL.format(locale, maxRows));
                }
                while (list.size() > maxRows) {
                    list.remove(list.size() - 1);
                }
                crit.setTotal(maxRows);
            }

            // Runs after trimming, so host, rule and tag names are resolved only for rows that are
            // kept.
            LogInspectionEventPeer.populateSummaryFields(list, new HostNameProvider(hostFilterLists.getHosts(), con),
                                                         new LogInspectionNameProvider(con), new TagSummaryProvider(tagFilter, true), con);
            // Runs after the summary fields are filled in, so grouping and sorting can use them.
            Helpers2.postSelect(list, crit, sorting, isExport ? null : paging, search, grouping, context);

            if (isExport) {
                try {
                    // Non-empty arguments restrict the export to those event IDs. Otherwise every
                    // fetched row is exported.
                    if (getArgumentsAsString().length() > 0) {
                        List<LogInspectionJSONEvent> old = list;
                        list = new ArrayList<LogInspectionJSONEvent>();
                        for (LogInspectionJSONEvent o : old) {
                            if (argumentsContainsLong(o.getLogInspectionEventID())) {
                                list.add(o);
                            }
                        }
                    }

                    // The same configured encoding is used in the Content-Type header and for the
                    // CSV bytes, so they agree.
                    final String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
                    response.setContentType("text/csv; charset=" + characterEncoding);
                    addHeaderWithAttachmentFileName(rm.getString("logInspectionEvents.exportedFileName") + ".csv", null);
                    LogInspectionEventPeer.toCSV(response.getOutputStream(), characterEncoding, locale, list);
                    response.flushBuffer();

                    // The export is recorded as a system event only after the file has been
                    // flushed.
                    SystemEventPeer.saveEvent(LogInspectionPluginConstants.LOG_INSPECTION_EVENTS_EXPORTED, con);
                } catch (Exception ex) {
                    // Export failures are handled here rather than wrapped as a ModelException,
                    // and false still stops rendering.
                    handleExportException(ex);
                    return false;
                }
                return false;
            }
        } catch (Exception ex) {
            // Any other failure while loading becomes a ModelException, and the finally block
            // still closes the connection.
            throw new ModelException("Error loading data", ex);
        } finally {
            // con is still null here if beginConnection threw.
            context.close(con);
        }

        return true;
    }

    public List<LogInspectionJSONEvent> getList() {
        return list;
    }

    public Sorting2<LogInspectionJSONEvent> getSorting() {
        return sorting;
    }

    @Override
    public AdvancedSearch2<LogInspectionJSONEvent> getSearch() {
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
     * This and the date and time getters below dereference timeFilter, so they depend on
     * processMultiLevelRequest having run.
     */
    public int getTimeRange() {
        return timeFilter.getTimeRange();
    }

    public String getFromDate() {
        // The from and to values are formatted through DateUtilities with this context into
        // separate date and time strings.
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

    /**
     * These host-list getters delegate to hostFilterLists, which is set during
     * processMultiLevelRequest.
     */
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
     * Returns true unconditionally; processMultiLevelRequest runs a SearchConverter on the search
     * before querying.
     */
    public boolean implementsASearchConverter() {
        return true;
    }

    public boolean isFeatureLicensed() {
        // The license check uses the log inspection constant LI. The request path consults it
        // before loading data.
        return ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, context);
    }

    public TagFilter getTagFilter() {
        return tagFilter;
    }

    public String getTaggingRights(String variableName) {
        // Builds a JavaScript array named by variableName from the tag rights computed over the
        // current list, so it reflects only the rows loaded in this request.
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, TagSecurityUtilities.getRightMap(list, context));
    }
}
