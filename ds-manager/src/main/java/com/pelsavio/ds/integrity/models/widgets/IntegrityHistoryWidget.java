/*
 * Draws a bar graph of integrity event counts that starts at the widget's from time and has seven
 * daily bars or twenty-four hourly bars, chosen by timescale. For each interval it sums the counts
 * for four severities and builds a tooltip and an IntegrityEvents screen link for each severity.
 * It then adds one multi-value bar whose values, colors, tooltips and links are parallel arrays
 * ordered low, medium, high, critical. Two calendars advance in step, so every bar covers exactly
 * one day or one hour. The finished graph is sized and passed to renderImage.
 */
package com.pelsavio.ds.integrity.models.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.screens.widgets.BaseSingleImageWidget;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.awt.Color;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class IntegrityHistoryWidget extends BaseSingleImageWidget {
   
   @Override
   protected void onLoad() throws Exception {

      // Create bar graph
      BarGraph barGraph = new BarGraph(rm.getLocale());
   
      // Each bar represents the number of integrity events that occurred over the given interval
      // * For the day timescale, bars represent days.
      // * For the hour timescale, bars represent hours.
      
      Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
      // The calendars use the context time zone, so day and hour boundaries follow that zone
      // rather than the server's.
      startCalendar.setTime(from);
      
      Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
      // The end calendar starts as a copy of the start and is moved one unit ahead before the
      // loop, so the first bar covers from through from plus one day or one hour.
      endCalendar.setTime(startCalendar.getTime());
      
      // Determine how many bars there are and how much time each bar represents
      int calendarIncrement = -1;
      int loopDuration = -1;
      // Timescale 1 gives 7 bars of one day each. For example, a from of Monday 00:00 yields bars
      // for Monday through Sunday.
      if (timescale == 1) {
         loopDuration = 7;
         calendarIncrement = Calendar.DAY_OF_MONTH;
      } else if (timescale == 2) {
         // Timescale 2 gives 24 bars of one hour each. Adding to Calendar.HOUR moves the time by
         // one hour, the same as HOUR_OF_DAY would.
         loopDuration = 24;
         calendarIncrement = Calendar.HOUR;
         barGraph.setTickAlignment(BarGraph.TickAlignment.LEFT);
      }
      
      // The first interval ends one "calendar increment unit" after "from"
      endCalendar.add(calendarIncrement, 1);
      
      // Create the bars
      for (int i=0; i<loopDuration; i++) {
         
         // Get the start and end dates for the interval
         Date startDate = startCalendar.getTime();
         // Every count and link for this bar uses this same start and end pair.
         Date endDate = endCalendar.getTime();
         
         // Get count for this bar
         long sumSeverityLow      = IntegrityCounterUtilities.getCounterIntegritySeverityLowSum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection());
         // Each severity sum is a separate lookup with the same time, host and tag filters, so a
         // day graph makes 28 lookups and an hour graph makes 96.
         long sumSeverityMedium   = IntegrityCounterUtilities.getCounterIntegritySeverityMediumSum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection());
         long sumSeverityHigh     = IntegrityCounterUtilities.getCounterIntegritySeverityHighSum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection());
         long sumSeverityCritical = IntegrityCounterUtilities.getCounterIntegritySeverityCriticalSum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection());
         
         // Each link opens IntegrityEvents for this interval, in epoch milliseconds, and searches
         // summarySeverity for an exact match with the localized severity label, URL-encoded as
         // UTF-8.
         String severityLow = queryForHostFilter("IntegrityEvents","from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchOpen=true&searchActive_0=true&searchType_0=EQUAL&searchColumn_0=summarySeverity&searchQuery_0=" + URLEncoder.encode(rm.getString("all.integrityEvents.severity.1"), "UTF-8"));
         String severityMedium = queryForHostFilter("IntegrityEvents","from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchOpen=true&searchActive_0=true&searchType_0=EQUAL&searchColumn_0=summarySeverity&searchQuery_0=" + URLEncoder.encode(rm.getString("all.integrityEvents.severity.2"), "UTF-8"));
         String severityHigh = queryForHostFilter("IntegrityEvents","from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchOpen=true&searchActive_0=true&searchType_0=EQUAL&searchColumn_0=summarySeverity&searchQuery_0=" + URLEncoder.encode(rm.getString("all.integrityEvents.severity.3"), "UTF-8"));
         String severityCritical = queryForHostFilter("IntegrityEvents","from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchOpen=true&searchActive_0=true&searchType_0=EQUAL&searchColumn_0=summarySeverity&searchQuery_0=" + URLEncoder.encode(rm.getString("all.integrityEvents.severity.4"), "UTF-8"));
         
         // Each suffix is a space, the localized severity label, a space and the count, for
         // example " <label> 12". A date or time prefix is added per bar below.
         String tooltipLowSeveritiesSuffix = " " + rm.getString("all.widget.integrityHistory.lowSeverities") + " " + sumSeverityLow;
         String tooltipMediumSeveritiesSuffix = " " + rm.getString("all.widget.integrityHistory.mediumSeverities") + " " + sumSeverityMedium;
         String tooltipHighSeveritiesSuffix = " " + rm.getString("all.widget.integrityHistory.highSeverities") + " " + sumSeverityHigh;
         String tooltipCriticalSeveritiesSuffix = " " + rm.getString("all.widget.integrityHistory.criticalSeverities") + " " + sumSeverityCritical;

         if (timescale == 1) {
            
            // In day mode the tooltip starts with the full date, and the bar carries the short
            // month and the day as its two labels.
            String dateString = DateUtilities.getDate(context, startDate);
            barGraph.addBar(new MultiValueBar(
                                          DateUtilities.getShortMonth(context, startDate), 
                                          DateUtilities.getDay(context, startDate), 
                                          new float[]{sumSeverityLow, sumSeverityMedium, sumSeverityHigh, sumSeverityCritical}, 
                                          new Color[]{IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_LOW, 
                                                      IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_MEDIUM, 
                                                      IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_HIGH, 
                                                      IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_CRITICAL}, 
                                          new String[]{dateString + tooltipLowSeveritiesSuffix, 
                                                       dateString + tooltipMediumSeveritiesSuffix, 
                                                       dateString + tooltipHighSeveritiesSuffix, 
                                                       dateString + tooltipCriticalSeveritiesSuffix},
                                          new String[]{severityLow, severityMedium, severityHigh, severityCritical}
                                          ));
            
            // Both calendars move by one day, so the next bar keeps a one-day width. From Monday
            // 00:00, the second bar covers Tuesday 00:00 to Wednesday 00:00.
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
            endCalendar.add(Calendar.DAY_OF_MONTH, 1);
            
            // These graph settings are applied on every iteration with the same values. Only the
            // last call matters.
            barGraph.setPixelsBetweenBars(5);
            barGraph.setEnableSecondaryAxisLabel(true);
            
         } else if (timescale == 2) {
            
            // In hour mode the tooltip starts with the start and end times of the hour, joined by
            // " - ".
            String dateString = DateUtilities.getTime(context, startDate) + " - " + DateUtilities.getTime(context, endDate);
            // Hourly bars take a single label, the hour of the start time.
            barGraph.addBar(new MultiValueBar(
                                          DateUtilities.getHour(context, startDate), 
                                          new float[]{sumSeverityLow, sumSeverityMedium, sumSeverityHigh, sumSeverityCritical}, 
                                          new Color[]{IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_LOW, 
                                                      IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_MEDIUM, 
                                                      IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_HIGH, 
                                                      IntegrityPluginConstants.COLOR_INTEGRITY_SEVERITY_CRITICAL}, 
                                          new String[]{dateString + tooltipLowSeveritiesSuffix, 
                                                       dateString + tooltipMediumSeveritiesSuffix, 
                                                       dateString + tooltipHighSeveritiesSuffix, 
                                                       dateString + tooltipCriticalSeveritiesSuffix},
                                          new String[]{severityLow, severityMedium, severityHigh, severityCritical}
                                          ));

            // Both calendars move by one hour, which keeps each interval exactly one hour wide.
            startCalendar.add(Calendar.HOUR, 1);
            endCalendar.add(Calendar.HOUR, 1);
            
            barGraph.setPixelsBetweenBars(2);
            // The X axis label comes from the platform's localized "hour" resource.
            barGraph.setXAxisLabel(PlatformResources.HOUR.getString(getLocale()));
         }
      }
      
      // Axis labels
      barGraph.setYAxisLabel(rm.getString("all.images.integrityEvents"));
   
      // Set the graph size and background color
      barGraph.setWidth(450);
      // The graph has a fixed size of 450 by 195 pixels.
      barGraph.setHeight(195);
      barGraph.setBackgroundColor(BACKGROUND_COLOR);
      
      // The image is rendered under the name "integrityHistory".
      renderImage(barGraph, "integrityHistory");
   }
   
}
