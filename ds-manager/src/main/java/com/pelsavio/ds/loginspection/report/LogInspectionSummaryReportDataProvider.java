/*
 * Builds the parameters for a log inspection summary. These are a stacked bar chart of events per
 * period split by severity, the total event count, the top five rules by events, and the severity
 * and feature icon paths. getReportData copies the report's filters, connection, locale and period
 * unit into fields before it calls renderLogInspectionHistoryBar, which reads them. The fields
 * therefore hold per-call state, and the render method depends on getReportData having set them
 * first. The chart walks forward one period unit at a time from the filter's start, querying four
 * severity sums for each bar.
 */
package com.pelsavio.ds.loginspection.report;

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
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterUtilities;
import com.pelsavio.ds.loginspection.util.LogInspectionOptionsFilter;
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

public class LogInspectionSummaryReportDataProvider extends AbstractReportDataProvider {
	

	public static class LogInspectionSummaryReportDataProviderFactory extends AbstractReportDataProvider.AbstractReportDataProviderFactory {
		public LogInspectionSummaryReportDataProviderFactory() {
			super("SummaryReport");
		}

		@Override
		public LogInspectionSummaryReportDataProvider createReportDataProvider() {
			return new LogInspectionSummaryReportDataProvider();    
		}
	}
	
	/**
	 * These fields are overwritten on every getReportData call and read by
	 * renderLogInspectionHistoryBar, so concurrent calls on one instance would share them.
	 */
	private TimeFilter timeFilter;
	private HostFilter hostFilter;
	private TagFilter tagFilter;
	private TNConnection connection;
	private LimitFilter utilLimitFilter;
	private int reportPeriodUnitForCounters;
	private Locale locale;
	private Report report;
	
	public Map<String, Object> getReportData(Report targetReport) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		int barGraphWidth = 500;
		int barGraphHeight = 150;
		ByteArrayInputStream logInspectionHistoryBarGraphInputStream = null;
		report = targetReport;
		timeFilter = report.getTimeFilter();
		hostFilter = report.getHostFilter();
				
		tagFilter = report.getTagFilter();

		connection = report.getConnection();
		utilLimitFilter = new LimitFilter(5); // go with default top 5 events here

		// The locale comes from the connection, not the report, and it labels both the chart and
		// the counters.
		locale = connection.getLocale();
		reportPeriodUnitForCounters = report.getReportPeriodUnitForCounters();

		// When the module is hidden, only the visibility flag is returned.
		boolean isLIVisible =  ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext()) ;
		parameters.put("isLIVisible", new Boolean(isLIVisible));
		if(!isLIVisible) {
			return parameters;
		}

		List<CounterForReport> topLogInspectionEvents = new ArrayList<CounterForReport>();
		long logInspectionEventSum = 0;
		
		try {
			if (isLIVisible) {

				// The chart is rendered before the totals are fetched, so a failure while
				// rendering skips every later parameter.
				logInspectionHistoryBarGraphInputStream = renderLogInspectionHistoryBar(barGraphWidth, barGraphHeight);

				logInspectionEventSum = LogInspectionCounterUtilities.getCounterLogInspectionSum(timeFilter, hostFilter, tagFilter, connection);
				// utilLimitFilter caps the rule counters at five, and the result is converted to
				// the report counter type. The list is copied again before it is stored.
				topLogInspectionEvents = ReportUtilities.convertCountersToCounterForReports(LogInspectionCounterUtilities.getCounterLogInspectionRules(timeFilter, hostFilter, tagFilter, utilLimitFilter, new LogInspectionOptionsFilter(), locale, connection));

				parameters.put("logInspectionHistoryBarGraphInputStream", logInspectionHistoryBarGraphInputStream);
				parameters.put("logInspectionEventSum", new Long(logInspectionEventSum));
				parameters.put("topLogInspectionEvents", new ArrayList<CounterForReport>(topLogInspectionEvents));

				// The icon paths use the same severity colors as the chart bars, so the legend
				// matches the segments.
				parameters.put("logInspectionLowIconPath", PlatformAssetPaths.getDotIconAssetPath(LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_LOW).getResourcePath());
				parameters.put("logInspectionMediumIconPath", PlatformAssetPaths.getDotIconAssetPath(LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_MEDIUM).getResourcePath());
				parameters.put("logInspectionHighIconPath", PlatformAssetPaths.getDotIconAssetPath(LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_HIGH).getResourcePath());
				parameters.put("logInspectionCriticalIconPath", PlatformAssetPaths.getDotIconAssetPath(LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_CRITICAL).getResourcePath());
				parameters.put("logInspectionEventIconPath", ReportUtilities.mapReportIconAssetPathToPath(LogInspectionPluginConstants.FEATURE_ICON_LI));

			}
		} catch (IOException e) {
			// An IOException is wrapped in a plain Exception, which is what the method's throws
			// clause declares.
			throw new Exception(e);
		} finally {
			// Closing a ByteArrayInputStream has no effect, so the stream already stored in
			// parameters stays readable after this block.
			if (logInspectionHistoryBarGraphInputStream != null) {
				logInspectionHistoryBarGraphInputStream.close();
			}
		}
		return parameters;
	}

	private ByteArrayInputStream renderLogInspectionHistoryBar(int barGraphWidth, int barGraphHeight) throws Exception { 
		// Both calendars start at the filter's from time. endPeriod is then moved one unit ahead,
		// so each bar covers one period unit, for example one day when the unit is days.
		Calendar startPeriod = timeFilter.getFromCalendar();
		Calendar endPeriod = timeFilter.getFromCalendar();

		report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);

		BarGraph barGraph = new BarGraph(locale);
		Color[] colors = {LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_LOW, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_MEDIUM, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_HIGH, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_CRITICAL};

		// Each pass queries the four severity sums for the window from startPeriod to endPeriod,
		// adds one bar, and slides both ends forward by one unit. The loop stops once
		// incrementPeriod on endPeriod returns true, and that check runs only after the current
		// window's bar has been added.
		while (true) {
			long criticalSum = LogInspectionCounterUtilities.getCounterLogInspectionSeverityCriticalSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);
			long highSum = LogInspectionCounterUtilities.getCounterLogInspectionSeverityHighSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);
			long mediumSum = LogInspectionCounterUtilities.getCounterLogInspectionSeverityMediumSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);
			long lowSum = LogInspectionCounterUtilities.getCounterLogInspectionSeverityLowSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, connection);

			// Values run low, medium, high, critical, the same order as colors, so each segment
			// takes its severity's color.
			barGraph.addBar(new MultiValueBar(DateUtilities.getBarGraphLabel(reportPeriodUnitForCounters, connection, startPeriod), DateUtilities.getBarGraphSecondaryLabel(reportPeriodUnitForCounters, connection, startPeriod, endPeriod), new float[] { lowSum, mediumSum, highSum, criticalSum }, colors));

			report.incrementPeriod(startPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
			if (report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1))
				break;
		}

		// The size is set after all bars are added and before rendering, using the 500 by 150
		// passed in by getReportData.
		barGraph.setWidth(barGraphWidth);
		barGraph.setHeight(barGraphHeight);
		barGraph.setEnableSecondaryAxisLabel(true);

		// The rendered image is read back through getImage and wrapped in a stream for the
		// template.
		GraphCache.render(barGraph, connection.getContext());

		ByteArrayInputStream logInspectionHistoryBarGraphInputStream = new ByteArrayInputStream(barGraph.getImage());
		return logInspectionHistoryBarGraphInputStream;
	}

}
