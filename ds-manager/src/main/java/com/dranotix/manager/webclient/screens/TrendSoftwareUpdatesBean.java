/*
 * Backs a screen that lists downloadable software update entries, lets users download chosen
 * entries into the installer inventory, and clears stored download-failure flags. processRequest
 * checks rights, restores and saves the table's sort, group and search settings, and runs any
 * DOWNLOAD or CLEARERROR command. It then loads the entries and wraps each in
 * SoftwareUpdateEntryWrapper to build display strings, and fills per-entry maps that the page
 * reads as JavaScript arrays. Downloads run on DownloadWorker threads, tracked in the static
 * downloaderMap and throttled by a semaphore; each worker removes its own key when it ends. The
 * download state shown combines that map with the database's downloading flag.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.BaseAgentVersion;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AgentInstallerStoreCommand;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.SoftwareUpdateDownloadJob;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only downloaderMap and DownloadWorker's semaphore are shared between instances. The list and the
 * three Boolean maps are filled by processRequest and read through the getters afterwards, so
 * before it runs getList returns null and the maps are empty.
 */
public class TrendSoftwareUpdatesBean extends ScreenBean implements IMultiColumnSearch {
    protected static final Log log = LogFactory.getLog(TrendSoftwareUpdatesBean.class);
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    /**
     * Maps entry ID to its worker for the whole JVM; a key means that worker is queued or
     * downloading, and it blocks a second worker for the same ID. Starting workers in
     * processRequest and removing them in DownloadWorker.run both synchronize on this map, so a
     * check-then-put for an ID cannot interleave with a removal.
     */
    static ConcurrentHashMap<Integer, DownloadWorker> downloaderMap = new ConcurrentHashMap<Integer, DownloadWorker>();

    /**
     * Localized text shown inside each row's readme anchor.
     */
    static final Resource README_LINK = new Resource(CoreNamespace.CNS, "trendSoftwareUpdates.readmeFile");
    /**
     * Stays null until processRequest loads data; currentRecommendations iterates it, so it must
     * run after processRequest.
     */
    private List<SoftwareUpdateEntryWrapper> list = null;
    private AdvancedSearch2<SoftwareUpdateEntryWrapper> search = new AdvancedSearch2<SoftwareUpdateEntryWrapper>(this);
    private Sorting2<SoftwareUpdateEntryWrapper> sorting = new Sorting2<SoftwareUpdateEntryWrapper>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * These three maps are keyed by entry ID and filled in the final loop over list after
     * Helpers2.postSelect; the getters below turn them into JavaScript arrays for the page.
     */
    private Hashtable<Integer, Boolean> canImportMap = new Hashtable<>();
    private Hashtable<Integer, Boolean> isSignedMap = new Hashtable<>();
    private Hashtable<Integer, Boolean> errorMap = new Hashtable<>();

    // IDs of entries the database marks as currently downloading
    private Set<Integer> jobDownloads = new HashSet<>();

    /**
     * Prefix of every administrator setting this screen stores, e.g. the sort direction is kept
     * under "trendSoftwareUpdates.sortAsc".
     */
    public static final String SCREEN_SETTING_KEY = "trendSoftwareUpdates.";
    /**
     * Default group-by column; when it is the active grouping, applyCustomGrouping fixes the group
     * order to newest version first.
     */
    public static final String DEFAULT_GROUP_BY_OPTION = "shortVersion";
    /**
     * Ranks used only by the downloadedIcon comparator; ascending sort puts not downloaded first,
     * then downloading, recommended, downloaded and failed.
     */
    static final Integer SORT_ORDER_NOT_DOWNLOADED = 0;
    static final Integer SORT_ORDER_DOWNLOADING = 1;
    static final Integer SORT_ORDER_RECOMMENDED = 2;
    static final Integer SORT_ORDER_DOWNLOADED = 3;
    static final Integer SORT_ORDER_DOWNLOAD_FAILED = 4;

    /**
     * Registers a comparator per sortable column name. Name and filename compare
     * case-insensitively on their own; every other column passes its result through
     * secondaryCompare, so ties fall back to the summary name.
     */
    private void setSortingOptions() {
        sorting.addDefaultSortColumnMap("summaryName", (Comparator<SoftwareUpdateEntryWrapper>) (o1, o2) -> o1.getSummaryName().compareToIgnoreCase(o2.getSummaryName()));
        sorting.addDefaultSortColumnMap("summaryFilename", (Comparator<SoftwareUpdateEntryWrapper>) (o1, o2) -> o1.getSummaryFilename().compareToIgnoreCase(o2.getSummaryFilename()));
        sorting.addSortColumnMap("summaryPlatform", (Comparator<SoftwareUpdateEntryWrapper>) (o1, o2) -> secondaryCompare(o1, o2, o1.getSummaryPlatform().compareTo(o2.getSummaryPlatform())));
        // Both version strings are parsed into AgentVersion and compared by its ordering rather
        // than as plain strings.
        sorting.addSortColumnMap("version", (Comparator<SoftwareUpdateEntryWrapper>) (o1, o2)->secondaryCompare(o1, o2, new AgentVersion(o1.getVersion()).compareTo(new AgentVersion(o2.getVersion()))));
        sorting.addSortColumnMap("summaryReleaseDate", (Comparator<SoftwareUpdateEntryWrapper>) (o1, o2)->secondaryCompare(o1, o2, o1.getReleaseDate().compareTo(o2.getReleaseDate())));
        sorting.addSortColumnMap("summaryReleaseType", (Comparator<SoftwareUpdateEntryWrapper>) (o1, o2)->secondaryCompare(o1, o2, o1.getSummaryReleaseType().compareTo(o2.getSummaryReleaseType())));
        // The state checks run in a fixed order: states 0 and 2 are tested before any running
        // download, so a recommended entry that is downloading still ranks as recommended.
        // Example: an entry with state 3 and a worker in downloaderMap ranks as downloading (1),
        // not as failed (4).
        sorting.addSortColumnMap("downloadedIcon", new Comparator<SoftwareUpdateEntryWrapper>() {
            public int compare(SoftwareUpdateEntryWrapper o1, SoftwareUpdateEntryWrapper o2) {
                return secondaryCompare(o1, o2, getState(o1).compareTo(getState(o2)));
            }

            private Integer getState(SoftwareUpdateEntryWrapper wrapper) {
                if (wrapper.getDownloaded() == 0) {
                    return SORT_ORDER_DOWNLOADED;
                } else if (wrapper.getDownloaded() == 2) {
                    return SORT_ORDER_RECOMMENDED;
                } else if (downloaderMap.containsKey(wrapper.getSoftwareUpdateEntryID()) || wrapper.isDownloading()) {
                    return SORT_ORDER_DOWNLOADING;
                } else if (wrapper.getDownloaded() == 3) {
                    return SORT_ORDER_DOWNLOAD_FAILED;
                } else {
                    return SORT_ORDER_NOT_DOWNLOADED;
                }
            }
        });
        
        // The tooltip is empty for rows that cannot be imported, and an empty string sorts before
        // any non-empty one, so ascending order puts those rows first.
        sorting.addSortColumnMap("summaryImportLink", (Comparator<SoftwareUpdateEntryWrapper>) (o1, o2)->secondaryCompare(o1, o2, o1.getSummaryImportLinkTooltip().compareTo(o2.getSummaryImportLinkTooltip())));
    }
    
    /**
     * Returns the primary result unless it is zero; only then is the case-insensitive summary name
     * used as the tie-breaker.
     */
    int secondaryCompare(SoftwareUpdateEntryWrapper o1, SoftwareUpdateEntryWrapper o2, int primaryCompareResult) {
        if (primaryCompareResult != 0) {
            return primaryCompareResult;
        }
        return o1.getSummaryName().compareToIgnoreCase(o2.getSummaryName());
    }

    /**
     * Always returns true when it completes. Missing rights throw AuthenticationException before
     * anything runs, and any exception while loading data is wrapped in ModelException after the
     * connection is closed.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        // allow T0
        if (!context.isT0() && !can(Rights.Right.MANAGE_UPDATE_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        // Each searchable column is mapped to the wrapper property of the same name, and one
        // advanced search bar is shown.
        search.addSearchColumnMap("summaryName", "summaryName");
        search.addSearchColumnMap("summaryFilename", "summaryFilename");
        search.addSearchColumnMap("summaryPlatform", "summaryPlatform");
        search.addSearchColumnMap("downloaded", "downloaded");
        search.addSearchColumnMap("version", "version");
        search.setNumberOfAdvancedSearchBars(1);
        setSortingOptions();
        paging.setForceJavaPaging(true);
        grouping.setLocale(locale);
        // Stays empty unless the administrator has turned on persistence of advanced searches, in
        // which case the saved search for this screen is restored.
        String lastSearch = "";
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            lastSearch = getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "search"));
        }
        // The stored sort column, direction and group column are passed as defaults, falling back
        // to "summaryName", ascending and shortVersion when nothing is saved.
        Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable", 
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"), "summaryName"),
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true),
                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
                getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "groupByColumnName"), DEFAULT_GROUP_BY_OPTION), 
                lastSearch);
        // Settings are written only when the request changed them, so plain page loads don't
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
        // Both commands change the software repository's entries, so they need the import right.
        if ((isCommand("DOWNLOAD") || isCommand("CLEARERROR")) && !can(Rights.Right.AGENT_INSTALLER_CREATE)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to download software.");
        }
        if (isCommand("DOWNLOAD")) {
            // An ID that already has a worker is skipped, so repeated clicks, or the same ID twice
            // in one request, start only one worker. The worker is put into the map before start()
            // and the loop holds the map's lock, so a worker that ends at once cannot remove its
            // key before the key is added.
            Integer[] ids = getArgumentsAsIntegers();
            synchronized (downloaderMap) {
                for (Integer id : ids) {
                    if (!downloaderMap.containsKey(id)) {
                        DownloadWorker worker = new DownloadWorker(id, context);
                        downloaderMap.put(id, worker);
                        worker.start();
                    }
                }
            }
        }
        else if (isCommand("CLEARERROR")) {
            // A null or empty ID list does nothing. The update runs under the downloaderMap lock,
            // so it doesn't overlap with workers being started or removed. Failures are only
            // logged and the page still loads.
            Integer[] ids = getArgumentsAsIntegers();
            if ((ids != null) && (ids.length > 0)) {
                synchronized (downloaderMap) {
                    T0Connection t0Connection = null;
                    try {
                        t0Connection = context.beginT0Connection();
                        // Selects all entries whose ID is in the request's list with a single IN
                        // condition.
                        Criteria criteria = new Criteria().where("SoftwareUpdateEntryID", Where.IN, Types.INTEGER, ids);
                        List<SoftwareUpdateEntry> entryList = SoftwareUpdateEntryPeer.doSelect(criteria, t0Connection);
    
                        for(SoftwareUpdateEntry entry : entryList) {
                            entry.setDownloadFailed(false);
                            entry.save(t0Connection);
                        }
                    }
                    catch (Exception ex) {
                        log.error("Could not clear error flags", ex);
                    }
                    finally {
                        context.close(t0Connection);
                    }
                }
            }
        }

        T0Connection t0connection = null;
        try {
            // Read-uncommitted isolation lets this read see rows other transactions have not yet
            // committed, such as a downloading flag set mid-transaction.
            t0connection = context.beginT0Connection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
            // Hidden entries and any entry whose file name contains "manager" in any case are left
            // out before the search, sort and paging criteria are added.
            Criteria crit = new Criteria(new Where("IsHidden", false).and(new Where("FileName", Where.NOT_LIKE_CASE_INSENSITIVE, Types.VARCHAR, "%manager%")));
            Helpers2.preSelect(crit, sorting, paging, search, grouping);

            // Load entries, installers and manager nodes
            List<SoftwareUpdateEntry> softwareUpdateEntries = SoftwareUpdateEntryPeer.doSelect(crit, t0connection);
            // Installers keyed by full version key; populateSummaryDownloadIcon looks up each
            // entry's makeFullVersionKey in this map to decide whether it is already in the
            // inventory.
            Map<String, AgentInstaller> installersByVersionKey = AgentInstallerPeer.getInstallersByFullVersionMap(t0connection);
            // Fills the entries' own summary fields; the wrappers then read
            // getSummaryDownloadedState from these entries.
            SoftwareUpdateEntryPeer.populateSummaryFields(softwareUpdateEntries, installersByVersionKey, t0connection);
            List<ManagerNode> managerNodes = ManagerNodePeer.doSelect(new Criteria(), t0connection);

            // Wrap items
            list = new ArrayList<SoftwareUpdateEntryWrapper>(softwareUpdateEntries.size());
            for(SoftwareUpdateEntry softwareUpdateEntry : softwareUpdateEntries) {
                // Entries flagged as downloading in the database are remembered so that
                // currentDownloads reports them along with this JVM's workers.
                if (softwareUpdateEntry.getIsDownloading()) {
                    jobDownloads.add(softwareUpdateEntry.getSoftwareUpdateEntryID());
                }
                SoftwareUpdateEntryWrapper wrapper = new SoftwareUpdateEntryWrapper(softwareUpdateEntry);
                wrapper.populateSummaryFields(managerNodes, installersByVersionKey, t0connection);
                // Set import eligibility before postSelect sorts, so the import link tooltip is
                // already filled in when sorting by that column.
                wrapper.setCanImport((wrapper.getDownloaded() != 0)
                        && !downloaderMap.containsKey(wrapper.getSoftwareUpdateEntryID())
                        && !wrapper.isDownloading());
                // populateSummaryFields built the link while canImport was still false, so it is
                // rebuilt now that the flag is set.
                wrapper.populateSummaryImportLink(t0connection);
                list.add(wrapper);
            }

            // Only the default short-version grouping gets the custom newest-first group order.
            if (grouping.columnIs(DEFAULT_GROUP_BY_OPTION)) {
                applyCustomGrouping();
            }

            // Hands list with the criteria to Helpers2.postSelect; the loop below then works on
            // list as it stands after that call.
            Helpers2.postSelect(list, crit, sorting, paging, search, grouping, context);
            boolean downloadFailed = false;
            for (SoftwareUpdateEntryWrapper software : list) {
                // Import eligibility is worked out again because workers may have started or
                // finished since the first pass; the result goes into both the map for the page
                // and the wrapper.
                boolean canImport = ((software.getDownloaded() != 0)
                        && !downloaderMap.containsKey(software.getSoftwareUpdateEntryID())
                        && !software.isDownloading());
                canImportMap.put(software.getSoftwareUpdateEntryID(), canImport);
                isSignedMap.put(software.getSoftwareUpdateEntryID(), software.isSigned());
                software.setCanImport(canImport);
                // Must run after setCanImport. The link is rebuilt here with the workers running
                // at this moment.
                software.populateSummaryImportLink(t0connection);
                // State 3 marks a failed download; it is recorded per ID so the page can offer to
                // clear the error.
                boolean errorFlag = (software.getDownloaded() == 3);
                errorMap.put(software.getSoftwareUpdateEntryID(), errorFlag);
                if (errorFlag) {
                    downloadFailed = true;
                }
            }
            // The failure message appears only when no worker is running in this JVM. Example: one
            // failed entry while any other download is in progress shows no message.
            if (downloadFailed && downloaderMap.isEmpty()) {
                setMessage(SEVERITY_ERROR, rm.getString("trendSoftwareUpdates.downloadFailed"));
            }
        }
        catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }
        finally {
            context.close(t0connection);
        }
        return true;
    }
    
    public List<SoftwareUpdateEntryWrapper> getList() {
        return list;
    }
    
    public Sorting2<SoftwareUpdateEntryWrapper> getSorting() {
        return sorting;
    }
    
    public AdvancedSearch2 getSearch() {
        return search;
    }
    
    public boolean implementsASearchConverter() {
        return false;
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
     * Renders canImportMap as a JavaScript array assigned to the given variable name; the next two
     * getters do the same for the signed and error maps.
     */
    public String getCanImportMap(String variableName) {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, canImportMap);
    }
    
    public String getIsSignedMap(String variableName) {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, isSignedMap);
    }

    public String getErrorMap(String variableName) {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, errorMap);
    }

    /**
     * Display strings are computed once in populateSummaryFields, while the ID, state, downloading
     * and signed flags, version and release date are read live from the wrapped entry. canImport
     * stays false until setCanImport is called.
     */
    public static class SoftwareUpdateEntryWrapper {
        private SoftwareUpdateEntry softwareUpdateEntry;
        private String 				summaryReleaseDate;
        private String 				summaryName;
        private String 				summaryFilename;
        private String 				shortVersion;
        private String 				summaryReleaseType;
        private String 				summaryPlatform;
        private String 				readmeLink;
        private String 				summaryDownloadIcon;
        private String 				summaryDownloadTooltip;
        private String 				summaryImportLink;
        private String 				summaryImportLinkTooltip;
        private boolean canImport;

        public SoftwareUpdateEntryWrapper(SoftwareUpdateEntry softwareUpdateEntry) {
            this.softwareUpdateEntry = softwareUpdateEntry;
        }

        /**
         * Populate various fields for the main display on this page.
         *
         * @param session
         */
        void populateSummaryFields(List<ManagerNode> managerNodes, Map<String, AgentInstaller> agentInstallersByFullVersion, T0Session session) {


                // The release date is formatted in the session's short date style.
                this.summaryReleaseDate = DateUtilities.getDateShort(session, softwareUpdateEntry.getReleaseDate());

                // FilenameUtils.getName keeps only the last path element, e.g. "a/b/file.zip"
                // becomes "file.zip", for both the title and the file name.
                this.summaryName = FilenameUtils.getName(softwareUpdateEntry.getTitle());
                this.summaryFilename = FilenameUtils.getName(softwareUpdateEntry.getFileName());
                // Release type 1 and 2 each map to a localized label; any other value shows as an
                // empty string.
                switch (softwareUpdateEntry.getReleaseType()) {
                case 1:
                    summaryReleaseType = new Resource(CoreNamespace.CNS, "trendSoftwareUpdates.releaseType.LTS").getString(session);
                    break;
                case 2:
                    summaryReleaseType = new Resource(CoreNamespace.CNS, "trendSoftwareUpdates.releaseType.FR").getString(session);
                    break;
                default:
                    summaryReleaseType = "";
                }
                AgentVersion agentVersion = new AgentVersion(softwareUpdateEntry.getVersion());
                // Only the major, minor and service-pack parts of the version are kept, joined by
                // dots, so builds that differ beyond those parts share one shortVersion and one
                // group.
                this.shortVersion = agentVersion.getMajorVersion() + "." + agentVersion.getMinorVersion() + "." + agentVersion.getServicePack();

                // For agent type -2 the platform is taken straight from the entry. The entry is
                // marked recommended (state 2) as soon as one manager node on a matching x64
                // platform reports an older version. Because this changes the entry itself,
                // getDownloaded, sorting and the download icon all see state 2 afterwards.
                if (softwareUpdateEntry.getAgentType() == -2) {
                    this.summaryPlatform = softwareUpdateEntry.getPlatform();
                    if (softwareUpdateEntry.getAgentType() == -2) {
                        for (ManagerNode node : managerNodes) {
                            if (StringUtilities.comparePlatformArch(node.getPlatform(), node.getSystemArchitecture(), softwareUpdateEntry.getPlatform(), "x64")) {
                                if (StringUtilities.compareSoftwareVersionStrings(node.getVersion(), softwareUpdateEntry.getVersion()) == -1) {
                                    // only recommend upgrades for manager nodes.
                                    softwareUpdateEntry.setSummaryDownloadedState(2);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Derive the platform from the installer filename
                    this.summaryPlatform = StringUtilities.getVisiblePlatformFromInstallerName(this.summaryFilename);
                }

                // On MalformedURLException the failure is logged and readmeLink stays null.
                try {
                    URL readmeUrl = SoftwareUpdateDownloadJob.getDownloadUrl(softwareUpdateEntry.getReadMeName(), session.getDefaultLocale());
                    this.readmeLink = "<a href=\"" + readmeUrl + "\" target=\"_blank\" class=\"readmeLink\">" + README_LINK.getString(session) + "</a>";
                } catch (MalformedURLException e) {
                    log.error("Failed to create readme link", e);
                }

                // The import link is built here with canImport still false; processRequest
                // rebuilds it after setting the flag. The icon comes after the recommendation
                // check so a newly recommended entry gets the warning icon.
                populateSummaryImportLink(session);
                populateSummaryDownloadIcon(agentInstallersByFullVersion, session);

        }

        public String getIcon() {
            return "images/icons/agent.svg";
        }
        public Integer getSoftwareUpdateEntryID() {
            return softwareUpdateEntry.getSoftwareUpdateEntryID();
        }

        /**
         * State codes as this code reads them: 0 downloaded, 2 recommended, 3 failed; any other
         * value is treated as not downloaded.
         */
        public int getDownloaded() {
            return softwareUpdateEntry.getSummaryDownloadedState();
        }

        public boolean isDownloading() {
            return softwareUpdateEntry.getIsDownloading();
        }

        public boolean isSigned() {
            return softwareUpdateEntry.getIsSigned();
        }

        public Date getReleaseDate() {
            return softwareUpdateEntry.getReleaseDate();
        }

        public String getSummaryReleaseDate() {
            return summaryReleaseDate;
        }

        public String getSummaryReleaseType() {
            return summaryReleaseType;
        }
        
        public String getSummaryName() {
            return this.summaryName;
        }
        
        public String getSummaryFilename() {
            return this.summaryFilename;
        }

        public String getSummaryPlatform() {
            return this.summaryPlatform;
        }

        public String getVersion() {
            return softwareUpdateEntry.getVersion();
        }

        public String getShortVersion() {
            return this.shortVersion;
        }

        public String getReadmeLink() {
            return this.readmeLink;
        }

        public String getDownloadedIcon() {
            return this.summaryDownloadIcon;
        }

        public String getDownloadedTooltip() {
            return this.summaryDownloadTooltip;
        }

        public String getSummaryImportLink() {
            return this.summaryImportLink;
        }

        public String getSummaryImportLinkTooltip() {
            return this.summaryImportLinkTooltip;
        }
        
        public void setCanImport(boolean canImport) {
            this.canImport = canImport;
        }
        
        /**
         * Both fields are reset first, so a row that loses import eligibility also loses its
         * tooltip. When importable, the anchor calls doImportByID with the entry ID and the
         * version in quotes, and the tooltip is formatted with the file name; otherwise only the
         * plain icon is shown.
         */
        void populateSummaryImportLink(T0Session session) {
            summaryImportLink = "";
            summaryImportLinkTooltip = "";
            if (canImport) {
                summaryImportLinkTooltip = new Resource(CoreNamespace.CNS, "trendSoftwareUpdates.importLinkTooltip").format(session, new Object[] { this.summaryFilename});
                summaryImportLink = "<a href=\"javascript:doImportByID(" + softwareUpdateEntry.getSoftwareUpdateEntryID() + ", '" + softwareUpdateEntry.getVersion() + "')\">" +
                        "<img class=\"importLink canImport\" src=\"" + PlatformAssetPaths.ICON_DOWNLOAD.getEffectivePath() + "\" width=\"18\" height=\"18\"></a>";
            } 
            else {
                summaryImportLink = "<img class=\"importLink\" src=\"" + PlatformAssetPaths.ICON_DOWNLOAD.getEffectivePath() + "\" width=\"18\" height=\"18\">";
            }
        }
        
        private void populateSummaryDownloadIcon(Map<String, AgentInstaller> agentInstallersByFullVersion, T0Session session) {
            // A check mark is shown when the installer is already in the inventory or the entry counts as downloaded.
            // Otherwise a spinner is shown while a download runs, else an error icon for a failed download
            // or a warning icon for a recommended one.
            summaryDownloadIcon = "";
            summaryDownloadTooltip = "";
            // If makeFullVersionKey throws ValidationException, the key falls back to an empty
            // string and only a debug line is logged.
            String fullVersionKey = "";
            try {
                fullVersionKey = softwareUpdateEntry.makeFullVersionKey();
            } catch (ValidationException e) {
                fullVersionKey = "";
                log.debug("Cannot makeFullVersionKey for SoftwareUpdateEntry: " + softwareUpdateEntry.getFileName(), e);
            }
            // The check mark wins whenever the installer key is in the map or the state is 0.
            // Otherwise a running download shows the spinner, state 3 the error icon and state 2
            // the warning. Any other state with no download leaves both icon and tooltip empty.
            if (!agentInstallersByFullVersion.containsKey(fullVersionKey) && (softwareUpdateEntry.getSummaryDownloadedState() != 0)) {
                if (downloaderMap.containsKey(softwareUpdateEntry.getSoftwareUpdateEntryID()) || softwareUpdateEntry.getIsDownloading()) {
                    // This is a marker name rather than an image path, and it gets no tooltip.
                    summaryDownloadIcon = "CSS_ICON_LOADING_SPINNER";
                } else {
                    if (softwareUpdateEntry.getSummaryDownloadedState() == 3) {
                        summaryDownloadIcon = PlatformAssetPaths.ICON_ERROR.getEffectivePath();
                        summaryDownloadTooltip = new Resource(CoreNamespace.CNS, "trendSoftwareUpdates.downloadedState.notDownloadedDownloadFailedLong").getString(session);
                    } else if (softwareUpdateEntry.getSummaryDownloadedState() == 2) {
                        summaryDownloadIcon = PlatformAssetPaths.ICON_ALERT_WARNING.getEffectivePath();
                        summaryDownloadTooltip = new Resource(CoreNamespace.CNS, "trendSoftwareUpdates.downloadedState.notDownloadedDownloadRecommendedLong").getString(session);
                    }
                }
            } else {
                summaryDownloadIcon = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
                summaryDownloadTooltip = new Resource(CoreNamespace.CNS, "trendSoftwareUpdates.downloadedState.downloaded").getString(session);
            }
        }
    }
    
    /**
     * Daemon thread per entry, named after the entry ID, that downloads one entry through
     * AgentInstallerStoreCommand and records success or failure on the entry.
     */
    public static class DownloadWorker extends DSMLogThread {

        /** Allow up to 5 simultaneous downloads; further workers wait on the semaphore. */
        private static final int MAX_SIMULTANEOUS_DOWNLOADS = 5;
        /**
         * Static, so the limit holds across all workers in the JVM. Example: with seven workers
         * started, five download at once and two block in acquire until one releases.
         */
        private static Semaphore throttle = new Semaphore(MAX_SIMULTANEOUS_DOWNLOADS);

        private UserContext context;
        private Integer softwareId;

        public DownloadWorker(Integer softwareId, UserContext context) {
            super(context);
            this.context = context;
            this.softwareId = softwareId;
            setDaemon(true);
            setName("DownloadWorker-" + softwareId);
        }

        /**
         * If interrupted while waiting for a permit, the worker removes its key and returns
         * without downloading, so the user can start it again. Otherwise the permit and the map
         * key are released in finally, even when runInternal throws.
         */
        public void run() {
            try {
                throttle.acquire();
            } catch (InterruptedException e1) {
                synchronized (downloaderMap) {
                    downloaderMap.remove(softwareId);                               // allow re-download by user
                }
                return;
            }
            try {
                runInternal();
            } finally {
                throttle.release();
                synchronized (downloaderMap) {
                    downloaderMap.remove(softwareId);
                }
            }
        }

        /**
         * Re-reads the entry by key and recomputes its summary state from the latest entries and
         * current installers. If the state is then 0, the method returns early and the failure
         * flag is not written.
         */
        private void runInternal() {

            T0Connection t0Connection = null;
            SoftwareUpdateEntry softwareUpdateEntry = null;
            boolean downloadFailed = false;
            try {
                t0Connection = context.beginT0Connection();
                softwareUpdateEntry = SoftwareUpdateEntryPeer.retrieveByPK(softwareId, t0Connection);
                Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap(t0Connection);
                Map<String, AgentInstaller> installersByVersionKey = AgentInstallerPeer.getInstallersByFullVersionMap(t0Connection);
                Set<SoftwareUpdateEntry> applicableUpdates = SoftwareUpdateEntryPeer.getApplicableUpdates(installersByVersionKey.values(), latestEntries);
                softwareUpdateEntry.populateSummaryFields(installersByVersionKey, applicableUpdates, t0Connection);
                if (softwareUpdateEntry.getSummaryDownloadedState() == 0) {
                    log.debug("SoftwareUpdateEntry has already been downloaded");
                    return;
                }
                URL downloadUrl = SoftwareUpdateDownloadJob.getDownloadUrl(softwareUpdateEntry.getFileName(), t0Connection.getDefaultLocale());
                // The connection is closed and nulled before the transfer, so no database
                // connection stays open during the download and the finally block is handed null.
                context.close(t0Connection);
                t0Connection = null;
                log.debug("About to download " + softwareUpdateEntry.getFileName() + " from " + downloadUrl);
                // Stores the file under its name without any path, passing the entry's release
                // type.
                AgentInstallerStoreCommand storeCommand = new AgentInstallerStoreCommand(downloadUrl, FilenameUtils.getName(softwareUpdateEntry.getFileName()), "", true, 2, softwareUpdateEntry.getReleaseType(), true, context);
                storeCommand.execute();

                log.debug("Download complete");
            }
            catch (Exception e) {
                // The exception message is logged and put into a system event, and the entry is
                // then marked as failed.
                String fileName = e.getMessage();
                log.error("Failed to download software: " + fileName, e);
                SystemEventPeer.saveEventLogOnException(SystemEvent.Type.INVENTORY_SOFTWARE_DOWNLOAD_FAILED, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.softwareDownloadFailed", new Object[] { fileName }), context);
                downloadFailed = true;
            }
            finally {
                context.close(t0Connection);
            }
            // The outcome is saved on a new secondary connection: the flag is set on any exception
            // and cleared on success, which removes an earlier failure. Nothing is saved if the
            // entry was never loaded, and errors during this save are ignored.
            if (null != softwareUpdateEntry) {
                try {
                    t0Connection = context.beginT0Connection(Context.suggestSecondaryConnectionName());
                    softwareUpdateEntry.setDownloadFailed(downloadFailed);
                    softwareUpdateEntry.save(t0Connection);
                }
                catch (Exception e) {
                }
                finally {
                    context.close(t0Connection);
                }
            }
        }
    }

    /**
     * @return get a list of currently "recommended" SoftwareUpdateEntry items.
     */
    public Set<Integer> currentRecommendations() {
        // Returns an empty set unless the system setting for automatic software downloads is on;
        // otherwise it collects the IDs of listed entries in state 2.
        Set<Integer> currentRecommendations = new HashSet<Integer>();

        if (Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.softwareInventoryAutoDownload)) {
            for (SoftwareUpdateEntryWrapper softwareUpdateEntry : list) {
                if (softwareUpdateEntry.getDownloaded() == 2) {
                    currentRecommendations.add(softwareUpdateEntry.getSoftwareUpdateEntryID());
                }
            }
        }

        return currentRecommendations;
    }
    
    /**
     * @return get a list of currently "downloading" SoftwareUpdateEntry items.
     */
    public Set<Integer> currentDownloads() {
        // Copies this JVM's worker keys into a new set and adds the IDs flagged as downloading in
        // the last load, so changing the result doesn't affect the shared map.
        Set<Integer> currentDownloads = new HashSet<Integer>(downloaderMap.keySet());
        currentDownloads.addAll(jobDownloads);
        return currentDownloads;
    }
    
    /**
     * Looks up current downloads from the database to get all currentDownloads for all nodes
     * 
     * @param context
     * @return
     */
    public static Set<Integer> currentDownloads(UserContext context) {
        // start by getting current downloads in this node
        Set<Integer> currentDownloads = new HashSet<Integer>(downloaderMap.keySet());
        
        // Unlike processRequest, this reads every entry with no hidden or file-name filter. On a
        // database error it logs and still returns the IDs of this JVM's workers.
        T0Connection t0connection = null;
        try {
            t0connection = context.beginT0Connection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
            Criteria crit = new Criteria();
            List<SoftwareUpdateEntry> softwareUpdateEntries = SoftwareUpdateEntryPeer.doSelect(crit, t0connection);
            
            for(SoftwareUpdateEntry softwareUpdateEntry : softwareUpdateEntries) {
                if (softwareUpdateEntry.getIsDownloading()) {
                    currentDownloads.add(softwareUpdateEntry.getSoftwareUpdateEntryID());
                }
            }
            
        } catch (Exception ex) {
            log.error("Error loading current download data", ex);
        }
        finally {
            context.close(t0connection);
        }
        return currentDownloads;
    }
    
    private void applyCustomGrouping() {
        // The comparator is reversed, so the set keeps short versions newest first by
        // BaseAgentVersion. Versions that compare equal collapse into one, e.g. two rows with the
        // same short version give one group. The list becomes the fixed group order.
        SortedSet<String> versionSet = new TreeSet<String>((version1, version2) -> new BaseAgentVersion(version2).compareTo(new BaseAgentVersion(version1)));
        list.forEach(softwareUpdateEntryWrapper -> versionSet.add(softwareUpdateEntryWrapper.getShortVersion()));
        List<String> noDuplicateVersionList = versionSet.stream().collect(Collectors.toList());
        grouping.setAbsoluteOrder(noDuplicateVersionList);
    }
}
