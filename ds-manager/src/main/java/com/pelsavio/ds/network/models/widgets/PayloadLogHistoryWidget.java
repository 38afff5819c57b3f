/*
 * Draws a bar graph of payload log counts over seven daily or 24 hourly windows starting at from,
 * each bar holding the prevented sum and the detected sum. Windows come from two calendars in the
 * context time zone kept one step apart. Each value gets a tooltip and a PayloadLogs search link
 * limited to that window, with the WidgetLinkUtilities criteria for prevented or detected.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.webclient.screens.widgets.BaseSingleImageWidget;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;

public class PayloadLogHistoryWidget extends BaseSingleImageWidget
{
    protected void onLoad() throws Exception
    {
    	BarGraph b = new BarGraph(rm.getLocale());
        Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
        startCalendar.setTime(from);
        Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
        endCalendar.setTime(startCalendar.getTime()); // Clone startCalendar into endCalendar

        int loopDuration = -1;
        
        // The end calendar is moved one step past the start inside each mode's branch; with any
        // other timescale loopDuration stays -1, the loop does not run and no bars are added.
        if (timescale == 1)
        {
            loopDuration = 7;
            endCalendar.add(Calendar.DAY_OF_MONTH,1);
        }
        else if (timescale == 2)
        {
            loopDuration = 24;
            endCalendar.add(Calendar.HOUR,1);

            // In hour mode, left-justify the x-axis ticks
            b.setTickAlignment(BarGraph.TickAlignment.LEFT);
        }

        for (int i=0;i<loopDuration;i++)
        {
            Date startDate = startCalendar.getTime();
            Date endDate = endCalendar.getTime();
            // Both sums use a default PayloadOptionsFilter, unlike the per-severity filters of the
            // tree map.
            long payloadPreventedSum = NetworkCounterUtilities.getCounterPayloadPreventedSum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), new PayloadOptionsFilter(), getConnection());
            long payloadDetectedSum = NetworkCounterUtilities.getCounterPayloadDetectedSum(new TimeFilter(startDate, endDate), getHostFilter(), getTagFilter(), new PayloadOptionsFilter(), getConnection());
            
            // These criteria do not depend on the window, so the string is the same on every pass;
            // each link is tied to its window only through from and to.
            String preventLink = "&searchOpen=true&"+WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm, 0);
            String detectOnlyLink = "&searchOpen=true&"+WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 0);
            
            if (timescale == 1)
            {
                b.addBar(new MultiValueBar(DateUtilities.getShortMonth(context, startDate), DateUtilities.getDay(context, startDate),
                		new float[]{payloadPreventedSum,payloadDetectedSum},
                		new Color[]{
                			NetworkPluginConstants.COLOR_PAYLOAD_FILTER_PREVENT,
                			NetworkPluginConstants.COLOR_PAYLOAD_FILTER_DETECT_ONLY,
                		},
                        new String[] {DateUtilities.getDate(context,startDate)+" "+rm.getString("all.widget.payloadLogHistory.prevent")+" "+payloadPreventedSum, DateUtilities.getDate(context,startDate)+" "+rm.getString("all.widget.payloadLogHistory.detectOnly")+" "+payloadDetectedSum},
                        new String[] {queryForHostFilter("PayloadLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+preventLink), queryForHostFilter("PayloadLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+detectOnlyLink)}));
                // Advancing both calendars by one day keeps the windows adjacent; in the context
                // time zone a day may be 23 or 25 hours at a daylight saving change.
                startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                b.setPixelsBetweenBars(5);
                b.setEnableSecondaryAxisLabel(true);
            }
            else if (timescale == 2)
            {
                b.addBar(new MultiValueBar(DateUtilities.getHour(context, startDate),
                		new float [] {payloadPreventedSum, payloadDetectedSum},
                		new Color[]{
                			NetworkPluginConstants.COLOR_PAYLOAD_FILTER_PREVENT,
                			NetworkPluginConstants.COLOR_PAYLOAD_FILTER_DETECT_ONLY,
                		},
                        new String[] {DateUtilities.getTime(context, startDate)+" - "+DateUtilities.getTime(context, endDate)+" "+rm.getString("all.widget.payloadLogHistory.prevent")+" "+payloadPreventedSum,  DateUtilities.getTime(context,startDate) + " - " + DateUtilities.getTime(context,endDate)+" "+rm.getString("all.widget.payloadLogHistory.detectOnly")+" "+payloadDetectedSum},
                        new String[] {queryForHostFilter("PayloadLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+preventLink), queryForHostFilter("PayloadLogs","from="+startDate.getTime()+"&to="+endDate.getTime()+detectOnlyLink)}));
                // Hour steps keep each window one hour long.
                startCalendar.add(Calendar.HOUR, 1);
                endCalendar.add(Calendar.HOUR, 1);
                b.setPixelsBetweenBars(2);
                b.setXAxisLabel(PlatformResources.HOUR.getString(getLocale()));
            }
        }
        b.setYAxisLabel(rm.getString("all.images.payloadLogs"));
        // Fixed image size, as in the packet history graph.
        b.setWidth(450);
        b.setHeight(195);
        b.setBackgroundColor(BACKGROUND_COLOR);
        renderImage(b,"payloadLogHistory");
    }
}
