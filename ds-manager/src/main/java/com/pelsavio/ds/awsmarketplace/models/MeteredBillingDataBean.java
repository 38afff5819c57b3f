/*
 * Lists metered billing records with search, sorting, paging, grouping and a time filter, and
 * exports them as CSV. processRequest configures the helpers and lets Helpers2 apply the request
 * state, using defaults taken from administrator settings. It writes changed settings back, builds
 * the time filter and handles the search and paging commands. It then queries with a row cap,
 * fills summary fields and post-filters the result. On EXPORT it streams a CSV to the response and
 * returns false so no page renders; otherwise it returns true and the page reads the getters.
 */
package com.pelsavio.ds.awsmarketplace.models;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingData.BilledHostDetails;
import com.pelsavio.ds.awsmarketplace.db.MeteredBillingDataPeer;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeteredBillingDataBean extends ScreenBean implements IMultiColumnSearch<MeteredBillingData> {

    /**
     * Null until processRequest loads it.
     */
    private List<MeteredBillingData> list = null;

    private AdvancedSearch2<MeteredBillingData> search = new AdvancedSearch2<MeteredBillingData>(this);
    private Sorting2<MeteredBillingData> sorting = new Sorting2<MeteredBillingData>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * Built in processRequest; the time range and date/time getters dereference it, so they rely
     * on processRequest having run first.
     */
    private TimeFilter timeFilter = null;

    public static final String SCREEN_SETTING_KEY = "meteredbillingdata.";

    public boolean processRequest() throws ModelException {
        // set up search bar
        search.addSearchColumnMap("intervalEnding", "meteredbillingdata", "IntervalEnding", Types.TIMESTAMP);
        search.addSearchColumnMap("quantity", "meteredbillingdata", "Quantity", Types.INTEGER);
        search.addSearchColumnMap("summaryVariant", "summaryVariant");
        search.addSearchColumnMap("summaryBilledState", "summaryBilledState");
        search.setNumberOfAdvancedSearchBars(1);

        // define sorts
        AWSMarketplaceSortingDefinitions.setSortingForMeteredBillingDatas(sorting);

        grouping.setLocale(locale);

        // The saved search is restored only when search persistence is on; otherwise the search
        // starts empty.
        String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ?
                getAdministratorSettingAsString(new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "search")) : "";

        // The defaults are sort column "name" ascending, the administrator page size and no
        // grouping, each overridden by a previously saved per-screen setting.
        Helpers2.processRequest(request,
                sorting, paging, search, grouping,
                "mainTable",
                getAdministratorSettingAsString(new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "sortColumnName"),
                        "name"), // default sort column name
                getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "sortAsc"), true), // default sort asc,
                getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), // default page size,
                getAdministratorSettingAsString(new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "groupByColumnName"), ""), // default group by column name,
                lastSearch);

        // Remember our settings
        if (sorting.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "sortColumnName"), sorting.getColumnName());
            setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
        }
        if (grouping.isChanged()) {
            setAdministratorSettingAsString(new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
        }
        if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
            saveSearch(search, new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY + "search"));
        }
        if (getParameterAsBoolean("noSearch")) {
            // Close the advanced search bar by default.
            search.setOpen(false);
        }

        // Rebuilt on every request; an error is shown as a message, but processing continues with
        // whatever the filter holds.
        timeFilter = new TimeFilter(this, namespace, context, getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_TIME_FILTER), MeteredBillingDataBean.SCREEN_SETTING_KEY);
        if (timeFilter.getLastError() != null) {
            setMessage(Severity.ERROR, timeFilter.getLastError());
        }

        // Process commands
        if (isPostback()) {
            // Commands run before the query so that reset paging or an applied search affects the
            // data loaded below.
            if (isCommand("RESETPAGING")) {
                paging.resetFrom();
            } else if (isCommand("CHANGESEARCH")) {
                String name = getArgumentsAsString();
                applySearch(name, search,  new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY));
            } else if (isCommand("SAVESEARCH" + MeteredBillingDataBean.SCREEN_SETTING_KEY)) {
                String name = getArgumentsAsString();
                saveSearch(name, search, new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY));
            } else if (isCommand("DELETESEARCH")) {
                String name = getArgumentsAsString();
                deleteSearch(name, new AdminSettingKey(namespace, MeteredBillingDataBean.SCREEN_SETTING_KEY));
            }
        }

        // Load data
        TNConnection tnConnection = null;
        T0Connection t0Connection = null;
        try {
            // Read before the query because it decides whether paging is applied in postSelect.
            boolean isExport = isCommand("EXPORT");

            // calculate DB max rows with one extra so we can determine if we hit the limit
            int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);
            tnConnection = context.beginConnection();
            t0Connection = context.beginT0Connection();
            Criteria criteria = new Criteria();
            // With a limit of 1000 the query asks for 1001 rows; a setting of 0 or below leaves
            // the query uncapped.
            if (maxRows > 0) {
                criteria.setMaxRows(maxRows + 1); // plus one so we can detect if we hit the limit
            }
            // pre filter
            Helpers2.preSelect(criteria, sorting, paging, search, grouping);

            // Adds the time window on IntervalEnding to the same criteria that preSelect has
            // already shaped.
            timeFilter.appendToCriteria(criteria, "meteredbillingdata", "IntervalEnding");

            list = MeteredBillingDataPeer.doSelect(criteria, t0Connection);
            // Summary fields are filled before postSelect, which receives the search that includes
            // the summaryVariant and summaryBilledState keys.
            MeteredBillingDataPeer.populateSummaryFields(list, t0Connection);


            // post filter (note: paging is skipped if exporting)
            Helpers2.postSelect(list, criteria, sorting, isExport ? null : paging, search, grouping, context);

            // Export to file
            if (isExport) {
                try {

                    // Non-empty arguments limit the export to the listed record IDs; with none,
                    // the whole filtered, unpaged list is exported.
                    if (getArgumentsAsString().length() > 0) {
                        List<MeteredBillingData> old = list;
                        list = new ArrayList<MeteredBillingData>();
                        for (MeteredBillingData o : old) {
                            if (argumentsContainsLong(o.getMeteredBillingDataID())) {
                                list.add(o);
                            }
                        }
                    }

                    // The export order is interval ending, then variant, regardless of the
                    // on-screen sort; the list itself is left untouched.
                    List<MeteredBillingData> sortedList = new ArrayList<MeteredBillingData>();
                    sortedList.addAll(list);
                    Collections.sort(sortedList, (o1, o2) -> {
                        int rc = o1.getIntervalEnding().compareTo(o2.getIntervalEnding());
                        if (rc != 0){
                            return rc;
                        }
                        return o1.getVariant().compareTo(o2.getVariant());
                    });
                    // The same encoding sets the Content-Type header and is handed to the writer,
                    // so the declared and actual encodings match.
                    String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, t0Connection).getValueAsString();
                    response.setContentType("text/csv; charset=" + characterEncoding);
                    // With exportOption set, each record expands to one row per billed host;
                    // otherwise the peer's toCSV writes the list.
                    if (getParameterAsBoolean("exportOption")) {
                        addHeaderWithAttachmentFileName(rm.getString(MeteredBillingDataBean.SCREEN_SETTING_KEY + "exportedFileName.full") + ".csv", null);
                        generateDetailedCSV(response.getOutputStream(), characterEncoding, sortedList, tnConnection, t0Connection);
                    } else {
                        addHeaderWithAttachmentFileName(rm.getString(MeteredBillingDataBean.SCREEN_SETTING_KEY + "exportedFileName") + ".csv", null);
                        MeteredBillingDataPeer.toCSV(response.getOutputStream(), characterEncoding, rm, sortedList);
                    }
                    response.flushBuffer();

                    // The export event is saved only after the output has been flushed; a failure
                    // anywhere in the export goes to handleExportException instead of propagating.
                    SystemEventPeer.saveEventLogOnException(AWSMarketplacePluginConstants.AWS_METERED_BILLING_EXPORTED, context);
                } catch(Exception ex) {
                    handleExportException(ex);
                }

                // return false as we don't want to render JSPs as we have already written directly to the servlet output stream
                return false;
            }
        } catch(Exception ex) {
            // Failures outside the export block surface as a ModelException, and both connections
            // are closed in finally on every path.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(tnConnection);
            context.close(t0Connection);
        }

        return true;
    }

    public List<MeteredBillingData> getList() {
        return list;
    }

    public Sorting2<MeteredBillingData> getSorting() {
        return sorting;
    }

    @Override
    public AdvancedSearch2<MeteredBillingData> getSearch() {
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
        return MeteredBillingDataBean.SCREEN_SETTING_KEY;
    }

    public int getTimeRange() {
        return timeFilter.getTimeRange();
    }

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

    public boolean implementsASearchConverter() {
        // only supports manual advanced search
        return false;
    }

    /**
     * Writes a localized four-column header, then one line per billed host of each record. Host
     * details are fetched per record using both sessions, so a long list means one lookup per
     * record.
     */
    private void generateDetailedCSV(OutputStream outputStream, String charsetName, List<MeteredBillingData> dataList, TNSession tnSession, T0Session t0Session) throws Exception{

        Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, charsetName));
        CsvWriter writer = new CsvWriter(out);
        writer.writeLine( new String[] {
                rm.getString("meteredbillingdata.csv.billingDate"),
                rm.getString("meteredbillingdata.csv.computerName"),
                rm.getString("meteredbillingdata.csv.instanceType"),
                rm.getString("meteredbillingdata.csv.variant")
        });
        int count = 0;
        for(MeteredBillingData data : dataList){
            List<BilledHostDetails> hostDetailsList = MeteredBillingDataPeer.getBilledHostDetailsFor(data, tnSession, t0Session);
            for(BilledHostDetails hostDetails : hostDetailsList){
                writer.writeLine( new String[] {data.getSummaryIntervalEnding(), hostDetails.getHostDisplayName(), hostDetails.getHostInstanceType(), data.getSummaryVariant() });
                // The post-increment flushes after the 1st line (count 0), then after the 5001st,
                // 10001st and so on, which keeps the buffered output moving during long exports.
                if (count++ % 5000 == 0) {
                    out.flush();
                }
            }
        }
        // Closing the writer also closes the wrapped response output stream.
        out.flush();
        out.close();
    }

}
