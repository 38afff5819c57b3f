/*
 * Builds the payload log list screen and, on the EXPORT command, streams the same rows as CSV.
 * processMultiLevelRequest reads the search, sort, paging and grouping state from the request,
 * using persisted administrator settings as defaults, and writes any changes back. It then builds
 * the time, host and tag filters and handles the saved-search commands. On one connection it
 * converts the search into database criteria and appends the three filters. It selects up to the
 * row cap, trims the extra row, populates the summary fields, and either keeps the list for the
 * page or writes CSV to the response. The getters read state set during that call, so the
 * filter-based getters are only valid after it.
 */
package com.pelsavio.ds.network.models;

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
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.events.api.eventattributes.PayloadLogAttributes;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightConnectionTypePeer;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2Peer;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.DPINameProvider;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class PayloadLogsBean extends MultiLevelModelBean implements IHostBar, IMultiColumnSearch<PayloadLogJSONEvent>,
        ITagFilter {
    /**
     * Null until the request is processed; during an export it may be replaced by a filtered copy.
     */
    private List<PayloadLogJSONEvent> list = null;
    /**
     * The search is built with this bean as its IMultiColumnSearch.
     */
    private AdvancedSearch2<PayloadLogJSONEvent> search = new AdvancedSearch2( this );
    private Sorting2<PayloadLogJSONEvent> sorting = new Sorting2();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    private TagFilter tagFilter = new TagFilter();
    private String whoisIP = "";
    /**
     * timeFilter, hostFilter and hostFilterLists stay null until processMultiLevelRequest builds
     * them, and the getters below dereference them.
     */
    private TimeFilter timeFilter = null;
    private HostFilter hostFilter = null;
    private HostFilterLists hostFilterLists = null;

    /**
     * Prefix for this screen's filter settings and its saved-search namespace; the command check
     * for saving a search also appends it.
     */
    public static final String SCREEN_SETTING_KEY = "payloadLogs.";

    public static final int DIALOG_DEFAULT_WIDTH = 800;
    public static final int DIALOG_DEFAULT_HEIGHT = 500;

    public boolean processMultiLevelRequest() throws ModelException {   	
    	// An unlicensed, non-embedded install only gets a license message, and processing
    	// continues.
    	if (!isFeatureLicensed() && !isEmbedded()) {
    		setMessage( ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString( locale ) );
    	}

        // Column maps and the number of search bars are set before Helpers2.processRequest reads
        // the search from the request.
        PayloadLogPeer.addSearchColumnMaps( search );
        search.setNumberOfAdvancedSearchBars( Settings.loadSystemSettingAsInt( SystemSettingHidden.availableAdvancedSearchBars,
                context ) );
        NetworkSortingDefinitions.setSortingForPayloadLogs( sorting );
        grouping.setLocale( locale );

        // The last search is restored only when search persistence is on; otherwise an empty
        // string is passed.
        String lastSearch = "";
        if ( getAdministratorSettingAsBoolean( PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH ) ) {
            lastSearch = getAdministratorSettingAsString( new AdminSettingKey( namespace, "payloadLogs.search" ) );
        }
        // Defaults when nothing is stored: sort on summaryLogDate descending, page size from the
        // administrator setting, and no grouping.
        Helpers2.processRequest( request, sorting, paging, search, grouping, "mainTable", getAdministratorSettingAsString(
                new AdminSettingKey( namespace, "payloadLogs.sortColumnName" ), "summaryLogDate" ),
                getAdministratorSettingAsBoolean( new AdminSettingKey( namespace, "payloadLogs.sortAsc" ), false ),
                getAdministratorSettingAsInt( PlatformSettingsKeys.PAGE_SIZE ), getAdministratorSettingAsString(
                new AdminSettingKey( namespace, "payloadLogs.groupByColumnName" ), "" ), lastSearch );

        // Sort and grouping settings are written back only when the request changed them.
        if ( sorting.isChanged() ) {
            setAdministratorSettingAsString( new AdminSettingKey( namespace, "payloadLogs.sortColumnName" ), sorting
                    .getColumnName() );
            setAdministratorSettingAsBoolean( new AdminSettingKey( namespace, "payloadLogs.sortAsc" ), sorting.isAsc() );
        }

        if ( grouping.isChanged() ) {
            setAdministratorSettingAsString( new AdminSettingKey( namespace, "payloadLogs.groupByColumnName" ), grouping
                    .getColumnNameWithEmptyForNull() );
        }

        // Saved after Helpers2.processRequest, so the stored search reflects this request.
        if ( getAdministratorSettingAsBoolean( PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH ) ) {
            saveSearch( search, new AdminSettingKey( namespace, "payloadLogs.search" ) );
        }

        if ( getParameterAsBoolean( "noSearch" ) ) {
            search.setOpen( false );
        }

        // A time filter error becomes an error message, and the query still runs.
        timeFilter = new TimeFilter( this, namespace, context, getAdministratorSettingAsBoolean( PlatformSettingsKeys.PERSIST_TIME_FILTER ), SCREEN_SETTING_KEY );

        if ( timeFilter.getLastError() != null ) {
            setMessage( Severity.ERROR, timeFilter.getLastError() );
        }

        hostFilter = new HostFilter( this, namespace, context, getAdministratorSettingAsBoolean(
                PlatformSettingsKeys.PERSIST_HOST_FILTER ), SCREEN_SETTING_KEY );
        // These host lists feed the search converter, the host criteria and the host name provider
        // below.
        hostFilterLists = getHostFilterLists( hostFilter );
        tagFilter = new TagFilter( this, namespace, context, getAdministratorSettingAsBoolean(
                PlatformSettingsKeys.PERSIST_TAG_FILTER ), SCREEN_SETTING_KEY );

        // The save command is matched with the screen prefix appended ("SAVESEARCH" +
        // "payloadLogs."), while the change and delete commands are matched by bare name.
        if ( isPostback() ) {
            if ( isCommand( "CHANGESEARCH" ) ) {
                String name = getArgumentsAsString();
                applySearch( name, search, new AdminSettingKey( namespace, SCREEN_SETTING_KEY ) );
            }
            else if ( isCommand( "SAVESEARCH" + SCREEN_SETTING_KEY ) ) {
                String name = getArgumentsAsString();
                saveSearch( name, search, new AdminSettingKey( namespace, SCREEN_SETTING_KEY ) );
            }
            else if ( isCommand( "DELETESEARCH" ) ) {
                String name = getArgumentsAsString();
                deleteSearch( name, new AdminSettingKey( namespace, SCREEN_SETTING_KEY ) );
            }
        }

        TNConnection con = null;
        try {
            // On export, paging is passed as null below, so every row up to the cap is returned
            // instead of one page.
            boolean isExport = isCommand( "EXPORT" );
            int maxRows = getAdministratorSettingAsInt( PlatformSettingsKeys.MAX_DATABASE_ROWS );

            con = context.beginConnection( EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED );

            // For host-scoped views, cacheChildHostForCans runs on this connection before the
            // query.
            if ( isForHost() ) {
                getCurrentHost().cacheChildHostForCans( con );
            }
            List<LightConnectionType> connectionTypes = LightConnectionTypePeer.doSelect( new Criteria(), con );
            whoisIP = Settings.loadSystemSetting( SystemSettingEditable.whoisIP, con ).getValueAsString();

            // Fetch one extra row so that truncation can be detected
            Criteria crit = new Criteria();
            // A cap of zero or less means no limit; a cap of 1000 asks for 1001 rows.
            if ( maxRows > 0 ) {
                crit.setMaxRows( maxRows + 1 );
            }

            Criteria filterCriteria = new Criteria();
            List<LightPayloadFilter2> filters = LightPayloadFilter2Peer.doSelect( filterCriteria, con );

            // The converter maps the user search onto database terms using the filter, connection
            // type and host lists loaded here.
            SearchConverter converter = PayloadLogPeer.getSearchConverter( search, filters, connectionTypes, hostFilterLists.getHosts(), rm );
            converter.convertSearchToDatabaseSearch( context );
            // If the search is still an object search after conversion, only a warning is logged,
            // and the query proceeds.
            if ( search.isObjectSearchType() ) {
                log.warn(
                        "Conversion of the search was not complete, this will cause simple search to perform incorrectly" );
            }

            // preSelect applies sorting, paging, search and grouping first, so the icon branch
            // below can replace its ordering.
            Helpers2.preSelect( crit, sorting, isExport ? null : paging, search, grouping );

            // Sorting on the icon column orders by PayloadLogDataID and then RepeatCount, both in
            // the chosen direction.
            if ( "icon".equals( sorting.getColumnName() ) ) {
                OrderBy o = new OrderBy();
                o.add( "PayloadLogDataID",
                        PayloadLogAttributes.getType( "PayloadLogDataID" ), sorting.isAsc() );
                o.add( "RepeatCount",
                        PayloadLogAttributes.getType( "RepeatCount" ), sorting.isAsc() );

                crit.setOrderBy( o );
            }

            // The time, host and tag filters are each appended as conditions on payloadlogs
            // columns.
            timeFilter.appendToCriteria( crit, "payloadlogs", "LogDate" );
            hostFilter.appendToCriteria( crit, "payloadlogs", "HostID", hostFilterLists
                    .getHostGroups(), hostFilterLists.getSecurityProfiles(), true, con );
            tagFilter.appendToCriteria( crit, "payloadlogs", "TagSetID", con );

            boolean showTotalEventNumInSearch = getAdministratorSettingAsBoolean( PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH );

            // The unbounded total is computed only when the setting is on, because only the first
            // truncation message uses it.
            if ( showTotalEventNumInSearch ) {
                crit.setCalculateUnboundedTotal( true );
            }

            list = PayloadLogPeer.doSelect( crit, con );

            // With a cap of 1000 and 1001 rows found, the total exceeds the cap, so a warning is
            // shown, the list is cut to 1000 and the total is reset to 1000.
            if ( ( maxRows > 0 ) && ( crit.getTotal() > maxRows ) ) {

                if ( showTotalEventNumInSearch ) {
                    setMessage( Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED.format( locale, new Object[]{
                            maxRows, crit.getUnboundedTotal() } ) );
                }
                else {
                    setMessage( Severity.WARNING, PlatformResources.ERROR_RESULTS_TRUNCATED_NO_TOTAL.format( locale,
                            new Object[]{ maxRows} ) );
                }

                // Drops rows from the end until the list holds exactly maxRows.
                while ( list.size() > maxRows ) {
                    list.remove( list.size() - 1 );
                }

                crit.setTotal( maxRows );
            }

            // Summary fields are filled after trimming, so only the rows kept are processed.
            PayloadLogPeer.populateSummaryFields( list, new HostNameProvider( hostFilterLists.getHosts(), con ),
                    new DPINameProvider( con ), new ConnectionTypeNameProvider( con ), new TagSummaryProvider(
                    tagFilter, true ), con );

            // Paging is passed as null on export, matching the preSelect call above.
            Helpers2.postSelect( list, crit, sorting, isExport ? null : paging, search, grouping, context );

            if ( isExport ) {
                try {
                    // Non-empty arguments act as a selection of payload log IDs, and only matching
                    // rows are exported; empty arguments export the whole list.
                    if ( this.getArgumentsAsString().length() > 0 ) {
                        List<PayloadLogJSONEvent> old = list;
                        list = new ArrayList<PayloadLogJSONEvent>();
                        for ( PayloadLogJSONEvent o : old ) {
                            if ( argumentsContainsLong( o.getPayloadLogID() ) ) {
                                list.add( o );
                            }
                        }
                    }

                    // The configured encoding is used in both the content type and the CSV writer,
                    // so the header and the bytes agree.
                    String characterEncoding = Settings.loadSystemSetting( SystemSettingEditable.exportedFileCharacterEncoding,
                            con ).getValueAsString();

                    response.setContentType( "text/csv; charset=" + characterEncoding );
                    addHeaderWithAttachmentFileName( rm.getString( "payloadLogs.exportedFileName" ) + ".csv", null );

                    PayloadLogPeer.toCSV( response.getOutputStream(), characterEncoding, locale, list, con );
                    response.flushBuffer();

                    // The export audit event is saved only after the CSV has been written and
                    // flushed.
                    SystemEventPeer.saveEvent( NetworkPluginConstants.PAYLOAD_LOGS_EXPORTED, con );
                }
                catch ( Exception ex ) {
                    // Both export paths return false, while the normal page path returns true.
                    handleExportException( ex );
                    return false;
                }
                return false;
            }

        }
        catch ( Exception ex ) {
            // Any other failure while loading is wrapped in a ModelException.
            throw new ModelException( "Error loading data", ex );
        }
        finally {
            // Closes the connection on every path, including export and failure.
            context.close( con );
        }

        return true;
    }

    public List<PayloadLogJSONEvent> getList() {
        return list;
    }

    public Sorting2<PayloadLogJSONEvent> getSorting() {
        return sorting;
    }

    public AdvancedSearch2<PayloadLogJSONEvent> getSearch() {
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

    public String getWhoisIP() {
        return whoisIP;
    }

    /**
     * Valid only after processMultiLevelRequest has set timeFilter.
     */
    public int getTimeRange() {
        return timeFilter.getTimeRange();
    }

    public String getFromDate() {
        return DateUtilities.getDate( context, timeFilter.getFrom() );
    }

    public String getFromTime() {
        return DateUtilities.getTime( context, timeFilter.getFrom() );
    }

    public String getToDate() {
        return DateUtilities.getDate( context, timeFilter.getTo() );
    }

    public String getToTime() {
        return DateUtilities.getTime( context, timeFilter.getTo() );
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

    public boolean implementsASearchConverter() {
        return true;
    }

    public boolean isFeatureLicensed() {
    	// Licensing is checked against the DPI feature for the current context.
    	return ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
    }

    public TagFilter getTagFilter() {
        return tagFilter;
    }

    public String getTaggingRights( String variableName ) {
        // Tagging rights are computed over the current list, which is the filtered copy after an
        // export selection.
        return ScriptingUtilities.convertMapToJavascriptArray( variableName, TagSecurityUtilities.getRightMap( list,
                context ) );
    }
    
    /**
     * Needs both a non-empty whois IP and the tenant's whois feature flag, which defaults to
     * false.
     */
    public boolean isEnableWhoIsFeatureAndWhoisIPNotEmpty() {
    	return !this.getWhoisIP().isEmpty() 
    			&& FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.ENABLE_WHOIS_FEATURE.getKey(), context.getTenantInfo().getID(), false);
    }
}
