/*
 * Builds the parameters for the integrity summary report: a visibility flag, a stacked bar graph
 * of events per severity for each period of the report's time range, the total event count, the
 * top five rules by events, and icon paths for the severities. getReportData first copies the
 * report's filters, connection, locale and period unit into fields, and renderIntegrityHistoryBar
 * reads those fields, so they must be set before rendering. All counts come from
 * IntegrityCounterUtilities with the same host and tag filters, and only the flag is returned when
 * the module is hidden.
 */
package com.pelsavio.ds.integrity.report;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.CounterForReport;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;
import com.pelsavio.ds.integrity.util.IntegrityOptionsFilter;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields are overwritten at the start of each getReportData call and hold the state of that
 * one call.
 */
public class IntegritySummaryReportDataProvider extends AbstractReportDataProvider
{
    public static class IntegritySummaryReportDataProviderFactory extends AbstractReportDataProvider.AbstractReportDataProviderFactory
    {
        public IntegritySummaryReportDataProviderFactory()
        {
            super( "SummaryReport" );
        }

        @Override
        public IntegritySummaryReportDataProvider createReportDataProvider()
        {
            return new IntegritySummaryReportDataProvider();
        }
    }

    /**
     * Set in getReportData and read by renderIntegrityHistoryBar, so the rendering method depends
     * on that call having run first.
     */
    private TimeFilter        timeFilter;
    private HostFilter        hostFilter;
    private TagFilter         tagFilter;
    private TNConnection      connection;
    private LimitFilter       utilLimitFilter;
    private int               reportPeriodUnitForCounters;
    private Locale            locale;
    private Report            report;

    @SuppressWarnings( "unchecked" )
    @Override
    public Map< String, Object> getReportData( Report targetReport ) throws Exception
    {
        //Bean
        Map< String, Object>	parameters = new HashMap< String, Object>();

        int barGraphWidth = 500;
        int barGraphHeight = 150;

        ByteArrayInputStream integrityHistoryBarGraphInputStream = null;

        this.report = targetReport;
        this.timeFilter = report.getTimeFilter();
        this.hostFilter = report.getHostFilter();
        this.tagFilter = report.getTagFilter();
        this.connection = report.getConnection();
        // Caps the rule list passed to getCounterIntegrityRules.
        this.utilLimitFilter = new LimitFilter(5); //top 5
        this.locale = connection.getLocale();
        this.reportPeriodUnitForCounters = report.getReportPeriodUnitForCounters();

        // When hidden, no counter query runs and no graph is drawn.
        boolean isIMVisible = ManagerGlobals.isVisible( IntegrityPluginConstants.IM, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext() );
        parameters.put( "isIMVisible", new Boolean( isIMVisible ) );
        if (!isIMVisible)
            return parameters;

        List< CounterForReport> topIntegrityEvents = new ArrayList<CounterForReport>();
        long integrityEventSum = 0;

        try
        {
            if (isIMVisible)
            {
                // Draws one bar per period across the whole time filter, each bar needing four
                // counter queries.
                integrityHistoryBarGraphInputStream = renderIntegrityHistoryBar(barGraphWidth, barGraphHeight);

                integrityEventSum = IntegrityCounterUtilities.getCounterIntegritySum(timeFilter, hostFilter, tagFilter, connection);
                topIntegrityEvents = ReportUtilities.convertCountersToCounterForReports(  IntegrityCounterUtilities.getCounterIntegrityRules(timeFilter, hostFilter, tagFilter,
                        utilLimitFilter, new IntegrityOptionsFilter(), locale, connection));
            }

            //Populate bean
            parameters.put("integrityHistoryBarGraphInputStream", integrityHistoryBarGraphInputStream);
            parameters.put("integrityEventSum", new Long(integrityEventSum));
            // A new list is put into the map rather than the converted list itself.
            parameters.put("topIntegrityEvents", new ArrayList<CounterForReport>(topIntegrityEvents));
            parameters.put("integrityEventIconPath", ReportUtilities.mapReportIconAssetPathToPath(IntegrityPluginConstants.FEATURE_ICON_IM));
            parameters.put("integrityCriticalIconPath", PlatformAssetPaths.getDotIconAssetPath(IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_CRITICAL).getResourcePath());
            parameters.put("integrityHighIconPath", PlatformAssetPaths.getDotIconAssetPath(IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_HIGH).getResourcePath());
            parameters.put("integrityMediumIconPath", PlatformAssetPaths.getDotIconAssetPath(IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_MEDIUM).getResourcePath());
            parameters.put("integrityLowIconPath", PlatformAssetPaths.getDotIconAssetPath(IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_LOW).getResourcePath());
        }
        catch (IOException ex)
        {
            // IOException is wrapped, and the finally block still runs before the exception
            // leaves.
            throw new Exception(ex);
        }
        finally
        {
            // Closing a ByteArrayInputStream has no effect, so the stream placed in the parameters
            // stays readable after this close.
            if (integrityHistoryBarGraphInputStream != null)
                integrityHistoryBarGraphInputStream.close();
        }

        return parameters;
    }

    /**
     * Render History Bar
     * @param barGraphWidth - Width of the History Bar image
     * @param barGraphHeight - Height of the History Bar image
     * @return the rendered History Bar image as a stream
     */
    private ByteArrayInputStream renderIntegrityHistoryBar(int barGraphWidth, int barGraphHeight) throws Exception
    {
        Calendar startPeriod = timeFilter.getFromCalendar();
        Calendar endPeriod = timeFilter.getFromCalendar();
        // Moves endPeriod one period unit past the start, bounded by the filter's end, before the
        // first bar is drawn.
        report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);

        BarGraph barGraph = new BarGraph(locale);
        // The order low, medium, high, critical matches the value array passed to each bar, so
        // value i is drawn with color i: lowSum in the low-severity color, criticalSum in the
        // critical one.
        Color[] colors = new Color[] { IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_LOW, IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_MEDIUM,
                IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_HIGH, IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_CRITICAL };
        long criticalSum, highSum, mediumSum, lowSum;
        do
        {
            // Each severity sum is a separate query over the same window, each with its own
            // TimeFilter.
            criticalSum = IntegrityCounterUtilities.getCounterIntegritySeverityCriticalSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);
            highSum = IntegrityCounterUtilities.getCounterIntegritySeverityHighSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);
            mediumSum = IntegrityCounterUtilities.getCounterIntegritySeverityMediumSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);
            lowSum = IntegrityCounterUtilities.getCounterIntegritySeverityLowSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);

            // The primary label comes from the window's start alone, and the secondary label from
            // its start and end.
            barGraph.addBar(new MultiValueBar(DateUtilities.getBarGraphLabel(reportPeriodUnitForCounters, connection, startPeriod), DateUtilities.getBarGraphSecondaryLabel(
                    reportPeriodUnitForCounters, connection, startPeriod, endPeriod), new float[] { lowSum, mediumSum, highSum, criticalSum }, colors));
            // Start is advanced before end is advanced in the condition, so both move by one unit
            // per bar.
            report.incrementPeriod(startPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
        }
        while (!report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1));

        // Size and secondary-axis labels are set before GraphCache.render so they apply to the
        // rendered image.
        barGraph.setWidth(barGraphWidth);
        barGraph.setHeight(barGraphHeight);
        barGraph.setEnableSecondaryAxisLabel(true);
        GraphCache.render(barGraph, connection.getContext());

        // getImage is read after render, and its bytes are wrapped for the report.
        ByteArrayInputStream integrityHistoryBarGraphInputStream = new ByteArrayInputStream(barGraph.getImage());

        return integrityHistoryBarGraphInputStream;
    }
}
