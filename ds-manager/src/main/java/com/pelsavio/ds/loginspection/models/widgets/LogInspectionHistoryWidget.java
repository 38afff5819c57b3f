/*
 * Draws a bar graph of log inspection event counts split by severity, over seven daily or
 * twenty-four hourly windows starting at the widget's from date. For each window it sums low,
 * medium, high and critical events under the current host and tag filters. It then builds a
 * tooltip and an events-screen link for each severity and adds one multi-value bar. The static
 * severity helper turns severity codes into the localized, comma-separated text those links search
 * for.
 */
package com.pelsavio.ds.loginspection.models.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.screens.widgets.BaseSingleImageWidget;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.awt.Color;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class LogInspectionHistoryWidget extends BaseSingleImageWidget
{
    // -- Overrides ------------------------------------------------------------------------

    /**
     * Override base method
     */
    protected void onLoad() throws Exception
    {
        BarGraph barGraph = new BarGraph(rm.getLocale());

        // Both calendars use the context time zone, so day and hour boundaries fall where the
        // viewer sees them, not at the server's boundaries.
        Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
        startCalendar.setTime(from);
        Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
        // The end calendar starts as a separate copy of the start time; the two are advanced in
        // step so each window stays exactly one unit wide.
        endCalendar.setTime(startCalendar.getTime());

        // The field and count are chosen from the timescale below; 1 gives seven windows of one
        // day, 2 gives twenty-four windows of one hour.
        int calendarIncrement = -1;
        int loopDuration = -1;
        // timescale 1 = daily, 2 = hourly
        if (timescale == 1)
        {
            loopDuration = 7;
            calendarIncrement = Calendar.DATE;
        }
        else if (timescale == 2)
        {
            loopDuration = 24;
            calendarIncrement = Calendar.HOUR;
            barGraph.setTickAlignment(BarGraph.TickAlignment.LEFT);
        }

        // This moves the end one unit past the start, so the first window covers from up to from
        // plus one day or one hour. For example, daily with from at Monday 00:00 gives Monday
        // 00:00 to Tuesday 00:00.
        endCalendar.add(calendarIncrement, 1);
        // Each pass covers one window and then moves both calendars forward one unit, so windows
        // are back to back with no gap or overlap.
        for (int i = 0; i < loopDuration; i++)
        {
            Date startDate = startCalendar.getTime();
            Date endDate = endCalendar.getTime();

            TimeFilter timeFilter = new TimeFilter(startDate, endDate);

            // Each severity is summed by its own query on the shared connection, so one bar costs
            // four queries: 28 for a daily graph, 96 for an hourly one.
            long sumSeverityLow = LogInspectionCounterUtilities.getCounterLogInspectionSeverityLowSum(timeFilter, getHostFilter(), getTagFilter(), getConnection());
            long sumSeverityMedium = LogInspectionCounterUtilities.getCounterLogInspectionSeverityMediumSum(timeFilter, getHostFilter(), getTagFilter(), getConnection());
            long sumSeverityHigh = LogInspectionCounterUtilities.getCounterLogInspectionSeverityHighSum(timeFilter, getHostFilter(), getTagFilter(), getConnection());
            long sumSeverityCritical = LogInspectionCounterUtilities.getCounterLogInspectionSeverityCriticalSum(timeFilter, getHostFilter(), getTagFilter(), getConnection());

            // Show data in screen links
            String screenPathRefixBase = "from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchOpen=true&searchActive_0=true&searchType_0=" + "IN" + "&searchColumn_0=summarySeverity&searchQuery_0=";

            // Each link opens the events screen for the same window, with an IN search on summary
            // severity. The search value is the localized severity names from the helper,
            // URL-encoded as UTF-8 and appended after the shared prefix.
            String severityLow = queryForHostFilter("LogInspectionEvents", screenPathRefixBase + URLEncoder.encode(constructSeverityQueryString(CounterLogInspection.SEVERITY_LOW), "UTF-8"));
            String severityMedium = queryForHostFilter("LogInspectionEvents", screenPathRefixBase + URLEncoder.encode(constructSeverityQueryString(CounterLogInspection.SEVERITY_MEDIUM), "UTF-8"));
            String severityHigh = queryForHostFilter("LogInspectionEvents", screenPathRefixBase + URLEncoder.encode(constructSeverityQueryString(CounterLogInspection.SEVERITY_HIGH), "UTF-8"));
            String severityCritical = queryForHostFilter("LogInspectionEvents", screenPathRefixBase + URLEncoder.encode(constructSeverityQueryString(CounterLogInspection.SEVERITY_CRITICAL), "UTF-8"));

            // Tooltip text
            String tooltipLowSeveritiesSuffix = " " + rm.getString("all.widget.logInspectionHistory.lowSeverities") + " " + sumSeverityLow;
            // Each tooltip suffix is the localized severity label followed by that severity's
            // count; the bar code below puts the window's date or time range in front of it.
            String tooltipMediumSeveritiesSuffix = " " + rm.getString("all.widget.logInspectionHistory.mediumSeverities") + " " + sumSeverityMedium;
            String tooltipHighSeveritiesSuffix = " " + rm.getString("all.widget.logInspectionHistory.highSeverities") + " " + sumSeverityHigh;
            String tooltipCriticalSeveritiesSuffix = " " + rm.getString("all.widget.logInspectionHistory.criticalSeverities") + " " + sumSeverityCritical;

            // Values, colors, tooltips and links are all given in the order low, medium, high,
            // critical, and must stay aligned index by index.
            if (timescale == 1)
            {
                String dateString = DateUtilities.getDate(context, startDate);
                // A daily bar is labelled with the short month and the day, and each tooltip
                // starts with the full date of the window start.
                barGraph.addBar(new MultiValueBar(DateUtilities.getShortMonth(context, startDate), DateUtilities.getDay(context, startDate), new float[] {sumSeverityLow, sumSeverityMedium, sumSeverityHigh, sumSeverityCritical}, new Color[] {LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_LOW, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_MEDIUM, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_HIGH, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_CRITICAL}, new String[] {dateString + tooltipLowSeveritiesSuffix, dateString + tooltipMediumSeveritiesSuffix, dateString + tooltipHighSeveritiesSuffix, dateString + tooltipCriticalSeveritiesSuffix}, new String[] {severityLow, severityMedium, severityHigh, severityCritical}));
                // Moving both calendars here, after the bar is added, means the window just used
                // has already fed the sums, links and labels.
                startCalendar.add(Calendar.DATE, 1);
                endCalendar.add(Calendar.DATE, 1);

                barGraph.setPixelsBetweenBars(5);
                barGraph.setEnableSecondaryAxisLabel(true);
            }
            else if (timescale == 2)
            {
                // An hourly tooltip shows the window as a start-to-end time range, for example the
                // 09:00 window reads from 09:00 to 10:00.
                String dateString = DateUtilities.getTime(context, startDate) + " - " + DateUtilities.getTime(context, endDate);
                barGraph.addBar(new MultiValueBar(DateUtilities.getHour(context, startDate), new float[] {sumSeverityLow, sumSeverityMedium, sumSeverityHigh, sumSeverityCritical}, new Color[] {LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_LOW, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_MEDIUM, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_HIGH, LogInspectionPluginConstants.COLOR_LOG_INSPECTION_SEVERITY_CRITICAL}, new String[] {dateString + tooltipLowSeveritiesSuffix, dateString + tooltipMediumSeveritiesSuffix, dateString + tooltipHighSeveritiesSuffix, dateString + tooltipCriticalSeveritiesSuffix}, new String[] {severityLow, severityMedium, severityHigh, severityCritical}));
                startCalendar.add(Calendar.HOUR, 1);
                endCalendar.add(Calendar.HOUR, 1);

                barGraph.setPixelsBetweenBars(2);
                barGraph.setXAxisLabel(PlatformResources.HOUR.getString(getLocale()));
            }
        }
        // Axis label, fixed size and background are applied once after all bars exist; the image
        // is then rendered under the logInspectionHistory name.
        barGraph.setYAxisLabel(rm.getString("all.images.logInspectionEvents"));
        barGraph.setWidth(450);
        barGraph.setHeight(195);
        barGraph.setBackgroundColor(BACKGROUND_COLOR);

        renderImage(barGraph, "logInspectionHistory");
    }

    /**
     * Uses this widget's own resource manager for localization.
     */
    private String constructSeverityQueryString(Integer[] severities)
    {
        return constructSeverityQueryString(severities, rm);
    }
    
    /**
     * Looks up each severity code under the key all.logInspection.severity followed by the code,
     * and joins the results with a comma and a space. Two codes give "name1, name2", and an empty
     * array gives an empty string.
     */
    public static String constructSeverityQueryString(Integer[] severities, ResourceManager resourceManager)
    {
        StringBuilder builder = new StringBuilder();
        for (Integer severity: severities)
        {
            // The separator is added only when something is already written, so the result never
            // starts with a comma.
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(resourceManager.getString("all.logInspection.severity." + severity));
        }
        return builder.toString();

    }

}
