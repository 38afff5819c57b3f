/*
 * Draws a bar graph of ransomware event counts starting at the widget's from date. Timescale 1
 * gives seven daily bars and timescale 2 gives 24 hourly bars. Each bar covers a window running
 * from a start calendar to an end calendar one unit later, and both calendars advance together
 * after each bar. For each window, RansomwareWidgetProvider supplies the count, tooltip and
 * drill-down link, filtered by the widget's host and tag filters, and it also supplies the bar
 * color and the legend.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.widget.RansomwareWidgetProvider;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class RansomwareHistoryWidget extends BaseSingleImageWidget {

    protected void onLoad() throws Exception {
        BarGraph b = new BarGraph(rm.getLocale());

        Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
        startCalendar.setTime(from);
        Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
        // The end calendar starts as a copy of the start and is moved forward one unit below, so
        // each window spans exactly one day or one hour.
        endCalendar.setTime(startCalendar.getTime());

        int calendarIncrement = -1;
        int loopDuration = -1;

        if (timescale == 1) // One day
        {
            // Seven bars, each one calendar day long.
            loopDuration = 7;
            calendarIncrement = Calendar.DAY_OF_MONTH;
        }
        else if (timescale == 2) // One hour
        {
            loopDuration = 24;
            calendarIncrement = Calendar.HOUR;
            b.setTickAlignment(BarGraph.TickAlignment.LEFT);
        }
        endCalendar.add(calendarIncrement, 1);

        for (int i = 0; i < loopDuration; i++) {
            Date startDate = startCalendar.getTime();
            Date endDate = endCalendar.getTime();
            // The timescale test repeats on every pass, so the spacing and axis settings are
            // reapplied for each bar.
            if (timescale == 1) {
                String dateString = DateUtilities.getDate(context, startDate);

                // Daily bars are labeled with the short month and the day, while the tooltip uses
                // the full date string.
                b.addBar(new MultiValueBar(DateUtilities.getShortMonth(context, startDate),
                        DateUtilities.getDay(context, startDate),
                        RansomwareWidgetProvider.getCounter(new TimeFilter(startDate,endDate), getHostFilter(), getTagFilter(), getConnection()),
                        RansomwareWidgetProvider.getBarColor(getContext()),
                        RansomwareWidgetProvider.getToolTip(dateString,
                                new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection()),
                        RansomwareWidgetProvider.getLink(startDate, endDate,0,getHostFilter(), getContext())));
                startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                b.setPixelsBetweenBars(5);
                b.setEnableSecondaryAxisLabel(true);
            } else if (timescale == 2) {
                // Hourly tooltips show the window as the start time and end time, for example
                // 14:00 - 15:00 in the context's format.
                String dateString = DateUtilities.getTime(context, startDate) + " - "
                        + DateUtilities.getTime(context, endDate);

                b.addBar(new MultiValueBar(DateUtilities.getHour(context, startDate),
                        RansomwareWidgetProvider.getCounter(new TimeFilter(startDate,endDate), getHostFilter(), getTagFilter(), getConnection()),
                        RansomwareWidgetProvider.getBarColor(getContext()),
                        RansomwareWidgetProvider.getToolTip(dateString, new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection()),
                        RansomwareWidgetProvider.getLink(startDate, endDate,0,getHostFilter(), getContext())));

                startCalendar.add(Calendar.HOUR, 1);
                endCalendar.add(Calendar.HOUR, 1);
                b.setPixelsBetweenBars(2);
                b.setXAxisLabel(PlatformResources.HOUR.getString(getLocale()));
            }
        }

        // The y-axis label and the fixed 750 by 195 pixel size apply to both timescales.
        b.setYAxisLabel(rm.getString("all.images.events"));
        b.setWidth(750);
        b.setHeight(195);
        b.setBackgroundColor(BACKGROUND_COLOR);

        // Renders the graph under the name ransomwareHistory.
        renderImage(b, "ransomwareHistory");
    }

    public Map<String, String> getLegendInfo() throws SQLException{
        // Legend entries depend only on the context, not on the time range or the filters.
        return RansomwareWidgetProvider.getLegendInfo(getContext());
    }
}
