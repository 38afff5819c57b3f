/*
 * Renders a bar-graph image of alert counts, one bar per day over seven days or one bar per hour
 * over 24 hours, depending on timescale. Each bar stacks two values, warnings and criticals, taken
 * from AlertUtilities.getAlertSummaryForHistory for that bar's time window. Each value gets a
 * tooltip and a link to the Events screen filtered to the same window. The window walks forward
 * from the inherited from date, and the start and end calendars advance together so consecutive
 * windows abut without overlap. After the bars are added, the axis label, size and background are
 * set and the graph goes to renderImage.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.Colors;
import com.dranotix.manager.core.alerts.AlertSummary;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.awt.Color;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlertHistoryWidget extends BaseSingleImageWidget {

	@Override
	protected void onLoad() throws Exception {
		Locale locale =  rm.getLocale();
        BarGraph graph = new BarGraph(locale);

        // Security profiles are fetched once here and reused for every bar's summary rather than
        // queried again for each window.
        List<SecurityProfile> allSecurityProfiles = SecurityProfilePeer.doSelect(new Criteria(), getConnection());

        // Timescale 1 is the daily view and 2 the hourly view; any other value adds no bars, yet
        // the Y label, size and rendered image are still produced.
        if (timescale == 1) {
            // Daily boundaries follow the context time zone, so across a daylight-saving change a
            // window spans 23 or 25 hours but still one calendar day.
            Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
            startCalendar.setTime(from);
            Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
            endCalendar.setTime(startCalendar.getTime());
            // End is start plus one day; e.g. from at 00:00 on day one gives a first window of
            // 00:00 to 00:00 on day two.
            endCalendar.add(Calendar.DATE, 1);
            for (int i = 0; i < 7; i++) {
                // bars with 2 values -- one for warnings and one for criticals
                // the heights will be the number of warnings and criticals

                String baseLink = queryForClearingHostFilter("Events.screen?from="+startCalendar.getTime().getTime() + "&to=" + endCalendar.getTime().getTime() + "&searchOpen=true&searchActive_0=true&searchColumn_0=number&searchType_0=" + "IN" + "&searchQuery_0=");

                AlertSummary summary = AlertUtilities.getAlertSummaryForHistory(startCalendar.getTime(),
            														endCalendar.getTime(),
                                                                    getHostFilter(), getAllHostGroups(), allSecurityProfiles,
                                                                    isIncludeNonHost(), getLocale(), getConnection());
                // Month and day labels feed the primary and secondary axis text enabled below;
                // both segments link to the same search, whose query is the alert-started and
                // alert-changed event numbers joined by a comma for the IN match, with from and to
                // given in epoch milliseconds.
                graph.addBar(new MultiValueBar(
                    DateUtilities.getShortMonth(context, startCalendar.getTime()),
                    DateUtilities.getDay(context, startCalendar.getTime()),
                    new float[]{summary.getWarnings(), summary.getCriticals()},
                    new Color[]{Colors.ALERT_WARNING, Colors.ALERT_CRITICAL},
                    new String[]{DateUtilities.getDate(context, startCalendar.getTime()) + " " + rm.getString("all.widget.alertHistory.warning") + " " + summary.getWarnings(),
                        DateUtilities.getDate(context, startCalendar.getTime()) + " " + rm.getString("all.widget.alertHistory.critical") + " " + summary.getCriticals()},
                    new String[]{baseLink + SystemEvent.Type.ALERT_STARTED.getNumber()+","+SystemEvent.Type.ALERT_CHANGED.getNumber(),baseLink +  SystemEvent.Type.ALERT_STARTED.getNumber()+","+SystemEvent.Type.ALERT_CHANGED.getNumber()}));
                // Moving both ends by one day makes the next window start exactly where this one
                // ended.
                startCalendar.add(Calendar.DATE, 1);
                endCalendar.add(Calendar.DATE, 1);
            }
            graph.setPixelsBetweenBars(5);
            graph.setEnableSecondaryAxisLabel(true);
        } else if (timescale == 2) {
            graph.setTickAlignment(BarGraph.TickAlignment.LEFT);
            // The hourly view uses the JVM default time zone, not the context time zone used by
            // the daily view.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(from);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(startCalendar.getTime());
            endCalendar.add(Calendar.HOUR, 1);
            // Twenty-four one-hour windows; e.g. from at 08:00 gives bars 08:00-09:00 through
            // 07:00-08:00 the next day.
            for (int i = 0; i < 24; i++) {
                // bars with 2 values -- one for warnings and one for criticals
                // the heights will be the number of warnings and criticals
                String baseLink = queryForClearingHostFilter("Events.screen?from="+startCalendar.getTime().getTime() + "&to=" + endCalendar.getTime().getTime() + "&searchOpen=true&searchActive_0=true&searchColumn_0=number&searchType_0=" + "IN" + "&searchQuery_0=");
                AlertSummary summary = AlertUtilities.getAlertSummaryForHistory(startCalendar.getTime(),
            														endCalendar.getTime(),
                                                                    hostFilter, getAllHostGroups(), allSecurityProfiles,
                                                                    isIncludeNonHost(), getLocale(), getConnection());
                // Hourly bars carry a single hour label, and each tooltip shows the window's start
                // and end time.
                graph.addBar(new MultiValueBar(
                    DateUtilities.getHour(context, startCalendar.getTime()),
                    new float[]{summary.getWarnings(), summary.getCriticals()},
                    new Color[]{Colors.ALERT_WARNING, Colors.ALERT_CRITICAL},
                    new String[]{DateUtilities.getTime(context, startCalendar.getTime()) + " - " + DateUtilities.getTime(context, endCalendar.getTime()) + " " + rm.getString("all.widget.eventHistory.warning") + " " + summary.getWarnings(),
                        DateUtilities.getTime(context, startCalendar.getTime()) + " - " + DateUtilities.getTime(context, endCalendar.getTime()) + " " + rm.getString("all.widget.alertHistory.critical") + " " + summary.getCriticals()},
                    new String[]{baseLink + SystemEvent.Type.ALERT_STARTED.getNumber()+","+SystemEvent.Type.ALERT_CHANGED.getNumber(),baseLink +  SystemEvent.Type.ALERT_STARTED.getNumber()+","+SystemEvent.Type.ALERT_CHANGED.getNumber()}));
                startCalendar.add(Calendar.HOUR, 1);
                endCalendar.add(Calendar.HOUR, 1);
            }
            // Tighter spacing fits 24 bars into the same 450-pixel width used for the seven daily
            // bars.
            graph.setPixelsBetweenBars(2);
            graph.setXAxisLabel(PlatformResources.HOUR.getString(locale));
        }

        graph.setYAxisLabel(rm.getString("all.images.alerts"));
        graph.setWidth(450);
        graph.setHeight(195);
        graph.setBackgroundColor(BaseWidget.BACKGROUND_COLOR);
        // "alertHistory" names the image map that carries the tooltips and links.
        renderImage(graph, "alertHistory");
  }
}
