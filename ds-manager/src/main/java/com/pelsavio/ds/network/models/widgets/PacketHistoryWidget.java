/*
 * Draws a bar graph of packet log counts over consecutive windows starting at from: seven daily
 * bars for timescale 1, or 24 hourly bars for timescale 2. Each bar carries two values, the
 * prevented sum and the detect-only sum for its window, and each value has its own tooltip and a
 * PacketLogs search link for the same window. Two calendars in the context time zone move in step,
 * one unit apart, so each window runs from startCalendar to endCalendar.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.screens.widgets.BaseSingleImageWidget;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.awt.Color;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class PacketHistoryWidget extends BaseSingleImageWidget
{
    protected void onLoad() throws Exception
    {
    	BarGraph b = new BarGraph(rm.getLocale());
        // Using the context time zone makes day and hour boundaries follow that zone; adding a
        // calendar day across a daylight saving change gives a 23 or 25 hour window.
        Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
        startCalendar.setTime(from);
        Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
        endCalendar.setTime(startCalendar.getTime()); // Clone startCalendar into endCalendar

        int calendarIncrement = -1;
        int loopDuration = -1;
        
        // Only timescales 1 and 2 set a step and a bar count.
        if (timescale == 1)
        {
            loopDuration = 7;
            calendarIncrement = Calendar.DAY_OF_MONTH;
        }
        else if (timescale == 2)
        {
            loopDuration = 24;
            calendarIncrement = Calendar.HOUR;

            // In hour mode, left-justify the x-axis ticks
            b.setTickAlignment(BarGraph.TickAlignment.LEFT);
        }

        // Puts the end one step after the start; in daily mode with from at midnight, the first
        // window runs from that midnight to the next.
        endCalendar.add(calendarIncrement,1);
        
        for (int i=0;i<loopDuration;i++)
        {
            Date startDate = startCalendar.getTime();
            Date endDate = endCalendar.getTime();
            // Two sum queries per window, so daily mode makes 14 of them and hourly mode 48.
            long sumPrevented = NetworkCounterUtilities.getCounterPacketPreventedSum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection());
            long sumDetected = NetworkCounterUtilities.getCounterPacketDetectOnlySum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), getConnection());
            
            // Tooltip suffix: label followed by the count
            String tooltipPreventedSuffix = " "+rm.getString("all.widget.deniedPacketHistory.packetPreventions")+" "+sumPrevented;
            String tooltipDetectedSuffix = " "+rm.getString("all.widget.deniedPacketHistory.packetDetections")+" "+sumDetected;
    
            if (timescale == 1)
            {
                // The prevented link searches summaryAction EQUAL to the localized deny text, and
                // the detected link uses NOT EQUAL on the same text, so the two links split the
                // window's logs by that action value.
                b.addBar(new MultiValueBar(DateUtilities.getShortMonth(context, startDate), DateUtilities.getDay(context, startDate),
                		new float[]{sumPrevented,sumDetected},
                		new Color[]{
                			NetworkPluginConstants.COLOR_PACKET_PREVENTED,
                			NetworkPluginConstants.COLOR_PACKET_DETECTED,
                		},
                        new String[] {DateUtilities.getDate(context,startDate)+tooltipPreventedSuffix, DateUtilities.getDate(context,startDate)+tooltipDetectedSuffix},
                        new String[] {queryForHostFilter("PacketLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+"&searchOpen=true&searchActive_0=true&searchType_0=EQUAL&searchColumn_0=summaryAction&searchQuery_0="+URLEncoder.encode(rm.getString("all.packetLog.action.deny"),"UTF-8")),queryForHostFilter("PacketLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+"&searchOpen=true&searchActive_0=true&searchType_0=NOT EQUAL&searchColumn_0=summaryAction&searchQuery_0="+URLEncoder.encode(rm.getString("all.packetLog.action.deny"),"UTF-8"))
                                }));
                // Both calendars advance together so that windows stay one day long and adjacent.
                startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                // Spacing and the secondary axis label are set on every pass, with the same values
                // each time.
                b.setPixelsBetweenBars(5);
                b.setEnableSecondaryAxisLabel(true);
            }
            else if (timescale == 2)
            {
                // Hourly bars use only the hour as their label, while the tooltips show the
                // window's start and end times.
                b.addBar(new MultiValueBar(DateUtilities.getHour(context, startDate),
                		new float [] {sumPrevented, sumDetected},
                		new Color[]{
                			NetworkPluginConstants.COLOR_PACKET_PREVENTED,
                			NetworkPluginConstants.COLOR_PACKET_DETECTED,
                		},
                        new String[] {DateUtilities.getTime(context, startDate)+" - "+DateUtilities.getTime(context, endDate)+tooltipPreventedSuffix,  DateUtilities.getTime(context,startDate) + " - " + DateUtilities.getTime(context,endDate)+tooltipDetectedSuffix},
                        new String[] {queryForHostFilter("PacketLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+"&searchOpen=true&searchActive_0=true&searchType_0=EQUAL&searchColumn_0=summaryAction&searchQuery_0="+URLEncoder.encode(rm.getString("all.packetLog.action.deny"),"UTF-8")),queryForHostFilter("PacketLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+"&searchOpen=true&searchActive_0=true&searchType_0=NOT EQUAL&searchColumn_0=summaryAction&searchQuery_0="+URLEncoder.encode(rm.getString("all.packetLog.action.deny"),"UTF-8"))
                			}));
                // Hour steps keep each window one hour long and directly after the previous one.
                startCalendar.add(Calendar.HOUR, 1);
                endCalendar.add(Calendar.HOUR, 1);
                b.setPixelsBetweenBars(2);
                b.setXAxisLabel(PlatformResources.HOUR.getString(getLocale()));
            }
        }
        b.setYAxisLabel(rm.getString("all.images.packetLogs"));
        // Fixed image size, unlike the tree map, which uses the available width and height.
        b.setWidth(450);
        b.setHeight(195);
        b.setBackgroundColor(BACKGROUND_COLOR);
        renderImage(b,"packetHistory");    }
}
