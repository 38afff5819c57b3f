/*
 * Draws a bar chart of system event counts, stacked as info, warning and error, for a period
 * starting at `from`, and renders it as the "eventHistory" image. When `timescale` is 1 it makes
 * seven day-wide bars, and when it is 2 it makes twenty-four hour-wide bars. Each bar comes from
 * one SystemEventUtilities summary query using the widget's host filter, tag filter, non-host flag
 * and connection. Each segment of a bar carries a tooltip and a link to the Events screen,
 * filtered to that bar's time window and severity. Any other `timescale` value gives a graph with
 * no bars that is still labelled, sized and rendered.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.Colors;
import com.dranotix.manager.core.util.SystemEventSummary;
import com.dranotix.manager.core.util.SystemEventUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.awt.Color;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

public class EventHistoryWidget extends BaseSingleImageWidget {

    /**
     * Builds every bar before setting the shared axis label, size and background, then renders
     * once at the end.
     */
    protected void onLoad() throws Exception {
        Locale locale = rm.getLocale();
        BarGraph b = new BarGraph(locale);
        // The day view runs its calendars in the context's time zone, so each bar starts and ends
        // at that zone's day boundaries.
        if (timescale == 1) {
            Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
            startCalendar.setTime(from);
            Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
            // End is copied from start and then moved forward one calendar day, so each window is
            // [start, start + 1 day). Calendar.DATE arithmetic keeps the same wall-clock time
            // across a daylight-saving change, so a window can be 23 or 25 hours long.
            endCalendar.setTime(startCalendar.getTime());
            endCalendar.add(Calendar.DATE, 1);
            for (int i = 0; i < 7; i++) {
                // One summary query runs per bar, so the day view issues seven queries and the
                // hour view issues twenty-four.
                SystemEventSummary ses = SystemEventUtilities.getSystemEventSummary(startCalendar.getTime(), endCalendar.getTime(), getHostFilter(), getTagFilter(), isIncludeNonHost(), getConnection());


                // The primary label is the short month and the secondary label is the day number.
                // The values, colors, tooltips and links arrays are matched by index in the order
                // info, warning, error. Each link passes from and to as epoch milliseconds and
                // searches summarySeverity EQUAL to the localized severity name, URL-encoded as
                // UTF-8. For example, a window starting at midnight gives to = from + 86400000 on
                // a day without a clock change.
                MultiValueBar bar = new MultiValueBar(DateUtilities.getShortMonth(context, startCalendar.getTime()),
                        DateUtilities.getDay(context, startCalendar.getTime()), new float[]{ses.getInfos(), ses.getWarnings(), ses.getErrors()}, new Color[]{Colors.EVENT_INFO, Colors.EVENT_WARNING, Colors.EVENT_ERROR}, new String[]{DateUtilities.getDate(context, startCalendar.getTime()) + " " + rm.getString("all.widget.eventHistory.info") + " " + ses.getInfos(), DateUtilities.getDate(context, startCalendar.getTime()) + " " + rm.getString("all.widget.eventHistory.warning") + " " + ses.getWarnings(), DateUtilities.getDate(context, startCalendar.getTime()) + " " + rm.getString("all.widget.eventHistory.error") + " " + ses.getErrors()}, new String[]{
                            queryForHostFilter("Events", "from=" +
                            startCalendar.getTime().getTime() +
                            "&to=" +
                            endCalendar.getTime().getTime() +
                            "&searchOpen=true&searchActive_0=true&searchColumn_0=summarySeverity&searchType_0=" +
                            "EQUAL" +
                            "&searchQuery_0=" +
                            URLEncoder.encode(PlatformResources.EVENT_SEVERITY_INFO.getString(locale), "UTF-8")),
                            queryForHostFilter("Events", "from=" +
                            startCalendar.getTime().getTime() +
                            "&to=" +
                            endCalendar.getTime().getTime() +
                            "&searchOpen=true&searchActive_0=true&searchColumn_0=summarySeverity&searchType_0=" +
                            "EQUAL" +
                            "&searchQuery_0=" +
                            URLEncoder.encode(PlatformResources.EVENT_SEVERITY_WARNING.getString(locale), "UTF-8")),
                            queryForHostFilter("Events", "from=" +
                            startCalendar.getTime().getTime() +
                            "&to=" +
                            endCalendar.getTime().getTime() +
                            "&searchOpen=true&searchActive_0=true&searchColumn_0=summarySeverity&searchType_0=" +
                            "EQUAL" +
                            "&searchQuery_0=" +
                            URLEncoder.encode(PlatformResources.EVENT_SEVERITY_ERROR.getString(locale), "UTF-8"))
                        });
                b.addBar(bar);
                // Start and end move together, so each day's end equals the next day's start and
                // the seven windows neither overlap nor leave gaps.
                startCalendar.add(Calendar.DATE, 1);
                endCalendar.add(Calendar.DATE, 1);
            }
            b.setPixelsBetweenBars(5);
            // This turns on the day numbers passed as each bar's secondary label.
            b.setEnableSecondaryAxisLabel(true);
        } else if (timescale == 2) {
            b.setTickAlignment(BarGraph.TickAlignment.LEFT);
            // The hour view uses Calendar.getInstance() without the context's zone, so its hour
            // boundaries follow the JVM default time zone.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(from);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(startCalendar.getTime());
            // Each hourly window is [start, start + 1 hour), so 24 steps cover one day from
            // `from`.
            endCalendar.add(Calendar.HOUR, 1);
            for (int i = 0; i < 24; i++) {
                SystemEventSummary ses = SystemEventUtilities.getSystemEventSummary(startCalendar.getTime(), endCalendar.getTime(), getHostFilter(), getTagFilter(), isIncludeNonHost(), getConnection());
                // The bar is labelled with the start hour. The tooltips show the range "start -
                // end" followed by the severity and its count, and the links use the same query
                // shape as the day view.
                MultiValueBar bar = new MultiValueBar(DateUtilities.getHour(context, startCalendar.getTime()), new float[]{ses.getInfos(), ses.getWarnings(), ses.getErrors()}, new Color[]{Colors.EVENT_INFO, Colors.EVENT_WARNING, Colors.EVENT_ERROR}, new String[]{DateUtilities.getTime(context, startCalendar.getTime()) + " - " + DateUtilities.getTime(context, endCalendar.getTime()) + " " + rm.getString("all.widget.eventHistory.info") + " " + ses.getInfos(), DateUtilities.getTime(context, startCalendar.getTime()) + " - " + DateUtilities.getTime(context, endCalendar.getTime()) + " " + rm.getString("all.widget.eventHistory.warning") + " " + ses.getWarnings(), DateUtilities.getTime(context, startCalendar.getTime()) + " - " + DateUtilities.getTime(context, endCalendar.getTime()) + " " + rm.getString("all.widget.eventHistory.error") + " " + ses.getErrors()}, new String[]{
                            queryForHostFilter("Events", "from=" +
                            startCalendar.getTime().getTime() +
                            "&to=" +
                            endCalendar.getTime().getTime() +
                            "&searchOpen=true&searchActive_0=true&searchColumn_0=summarySeverity&searchType_0=" +
                            "EQUAL" +
                            "&searchQuery_0=" +
                            URLEncoder.encode(PlatformResources.EVENT_SEVERITY_INFO.getString(locale), "UTF-8")),
                            queryForHostFilter("Events", "from=" +
                            startCalendar.getTime().getTime() +
                            "&to=" +
                            endCalendar.getTime().getTime() +
                            "&searchOpen=true&searchActive_0=true&searchColumn_0=summarySeverity&searchType_0=" +
                            "EQUAL" +
                            "&searchQuery_0=" +
                            URLEncoder.encode(PlatformResources.EVENT_SEVERITY_WARNING.getString(locale), "UTF-8")),
                            queryForHostFilter("Events", "from=" +
                            startCalendar.getTime().getTime() +
                            "&to=" +
                            endCalendar.getTime().getTime() +
                            "&searchOpen=true&searchActive_0=true&searchColumn_0=summarySeverity&searchType_0=" +
                            "EQUAL" +
                            "&searchQuery_0=" +
                            URLEncoder.encode(PlatformResources.EVENT_SEVERITY_ERROR.getString(locale), "UTF-8"))
                        });
                b.addBar(bar);
                // Both ends advance one hour so the next window starts where this one ended.
                startCalendar.add(Calendar.HOUR, 1);
                endCalendar.add(Calendar.HOUR, 1);
            }
            // Twenty-four bars get narrower spacing than the seven daily bars, and the X axis is
            // labelled with the localized word for hour.
            b.setPixelsBetweenBars(2);
            b.setXAxisLabel(PlatformResources.HOUR.getString(locale));
        }

        b.setYAxisLabel(rm.getString("all.images.events"));
        // The image size is fixed at 450 by 195 pixels for both timescales.
        b.setWidth(450);
        b.setHeight(195);
        b.setBackgroundColor(BACKGROUND_COLOR);
        renderImage(b, "eventHistory");
    }
}
