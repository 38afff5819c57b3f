/*
 * Abstract base for widgets that draw a stacked bar graph of system-event totals, one bar per day
 * across seven days or one bar per hour across 24 hours. Subclasses choose what is counted by
 * filling eventTypes, a parallel colors array, optional display-name overrides and the image map
 * name; with the empty defaults each bar has no segments. For each window, onLoad fetches totals
 * keyed by event number from SystemEventUtilities. It then builds one tooltip and one
 * Events-screen link per event type, indexed by position in eventTypes. The finished graph is
 * sized, labelled and passed to renderImage.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.util.SystemEventUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;

import java.awt.Color;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public abstract class BaseEventTotalsHistoryWidget extends BaseSingleImageWidget {

	
	/**
	 * Filled by subclasses before onLoad runs; its order fixes the order of segments, tooltips and
	 * links.
	 */
	protected SystemEventType[] eventTypes = new SystemEventType[0];
	/**
	 * Must hold at least as many entries as eventTypes, since getColor and every bar index it by
	 * event-type position.
	 */
	protected Color[] colors = new Color[0];
	/**
	 * Keyed by event number; null, or a missing key, falls back to the type's localized title.
	 */
	protected HashMap<Integer, String> eventDisplayNames = null;
	/**
	 * Name of the image map that holds the tooltips and links; subclasses may replace it.
	 */
	protected String imageMapName = "eventTotalsHistory";
	
	/**
	 * Gets the event types currently displayed in this widget.
	 * @return the systemEventTypes
	 */
	public SystemEventType[] getEventTypes() {
		return eventTypes;
	
	}

	protected void onLoad() throws Exception {
		Locale locale =  rm.getLocale();
        BarGraph graph = new BarGraph(rm.getLocale());

        // Reassigned for each window; only the current window's map feeds that bar's totals and
        // tooltips.
        HashMap<Integer, Long> eventTotalsForPeriod = null;

        // 1 is daily and 2 is hourly; other values render an empty graph with the Y label and size
        // still applied.
        if (timescale == 1) {
            // Daily windows follow the context time zone, while the hourly windows below use the
            // JVM default.
            Calendar startCalendar = Calendar.getInstance(context.getTimeZone());
            startCalendar.setTime(from);
            Calendar endCalendar = Calendar.getInstance(context.getTimeZone());
            endCalendar.setTime(startCalendar.getTime());
            endCalendar.add(Calendar.DATE, 1);
            // Seven consecutive one-day windows starting at from; the two calendars move together,
            // so each window runs from start to start plus one day.
            for (int i = 0; i < 7; i++) {
                // one bar per day, one value per event type
                eventTotalsForPeriod = SystemEventUtilities.getSystemEventTotals(
                	startCalendar.getTime(), endCalendar.getTime(),
                    getHostFilter(), getTagFilter(), eventTypes, getConnection());
                // Tooltips and links below are built by index over eventTypes, as colors is, so
                // each position describes one event type.
                float[] totals = SystemEventUtilities.getEventTotals(eventTypes, eventTotalsForPeriod);
                String[] tooltips = getEventTooltips(eventTotalsForPeriod, startCalendar.getTime());
            	// Links depend only on the window and the event types, not on the fetched totals.
            	String[] hyperLinks = getHyperLinks(startCalendar, endCalendar);
                graph.addBar(new MultiValueBar(
                    DateUtilities.getShortMonth(context, startCalendar.getTime()),
                    DateUtilities.getDay(context, startCalendar.getTime()),
                    totals, colors, tooltips, hyperLinks));
                startCalendar.add(Calendar.DATE, 1);
                endCalendar.add(Calendar.DATE, 1);
            }
            graph.setPixelsBetweenBars(5);
            graph.setEnableSecondaryAxisLabel(true);
        } else if (timescale == 2) {
            // Left alignment places each hour tick at the start of its bar.
            graph.setTickAlignment(BarGraph.TickAlignment.LEFT);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(from);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(startCalendar.getTime());
            endCalendar.add(Calendar.HOUR, 1);
            // Twenty-four one-hour windows; e.g. from at 13:00 gives 13:00-14:00 through
            // 12:00-13:00 the next day.
            for (int i = 0; i < 24; i++) {
                // one bar per hour, one value per event type
                eventTotalsForPeriod = SystemEventUtilities.getSystemEventTotals(
                	startCalendar.getTime(), endCalendar.getTime(),
                    getHostFilter(), getTagFilter(), eventTypes, getConnection());
                float[] totals = SystemEventUtilities.getEventTotals(eventTypes, eventTotalsForPeriod);
                // The three-argument overload adds the window end to each tooltip.
                String[] tooltips = getEventTooltips(eventTotalsForPeriod, startCalendar.getTime(), endCalendar.getTime());
                String[] hyperLinks = getHyperLinks(startCalendar, endCalendar);
                graph.addBar(new MultiValueBar(
                    DateUtilities.getHour(context, startCalendar.getTime()),
                    totals, colors, tooltips, hyperLinks));
                startCalendar.add(Calendar.HOUR, 1);
                endCalendar.add(Calendar.HOUR, 1);
            }
            // Narrower spacing fits 24 bars into the same 450-pixel width.
            graph.setPixelsBetweenBars(2);
            graph.setXAxisLabel(PlatformResources.HOUR.getString(locale));
        }

        // The Y-axis label comes from the core resource manager, not from the widget's rm.
        ResourceManager coreRM = ManagerGlobals.getCoreRM(context);
    	graph.setYAxisLabel(coreRM.getString("all.images.events"));
        graph.setWidth(450);
        graph.setHeight(195);
        graph.setBackgroundColor(BaseWidget.BACKGROUND_COLOR);
        renderImage(graph, imageMapName);
	}

    /**
     * Daily tooltip for each event type, in the form "date name: total".
     */
    private String[] getEventTooltips(HashMap<Integer, Long> eventTotalsForPeriod, Date start) {
		String[] tooltips = new String[eventTypes.length];
    	for (int index = 0; index < eventTypes.length; index++) {
    		Integer eventNumber = eventTypes[index].getNumber();
    		Long total = eventTotalsForPeriod.get(eventNumber);
    		// An event number absent from the map means no events in the window, so the tooltip
    		// shows 0.
    		if (total == null) {
    			total = 0L;
    		}
    		// (date) (event name): total
    		tooltips[index] = DateUtilities.getDate(context, start) + " " + getEventDisplayName(index) + ": " + total;
    	}
		return tooltips;
	}

    /**
     * Hourly tooltip in the form "start - end name: total", with both ends formatted by
     * DateUtilities.getDate.
     */
    private String[] getEventTooltips(HashMap<Integer, Long> eventTotalsForPeriod, Date start, Date end) {
		String[] tooltips = new String[eventTypes.length];
    	for (int index = 0; index < eventTypes.length; index++) {
    		Integer eventNumber = eventTypes[index].getNumber();
    		Long total = eventTotalsForPeriod.get(eventNumber);
    		if (total == null) {
    			total = 0L;
    		}
    		// (startDate) - (endDate) (event name): total
    		tooltips[index] = DateUtilities.getDate(context, start) + " - " + DateUtilities.getDate(context, end) + " " +
    			getEventDisplayName(index) + ": " + total;
    	}
		return tooltips;
	}

	/**
	 * One link per event type to the core Events screen, limited to the window by from and to in
	 * epoch milliseconds and to an exact summary-title match.
	 */
	private String[] getHyperLinks(Calendar startCalendar, Calendar endCalendar) throws Exception {
		String[] links = new String[eventTypes.length];
    	for (int index = 0; index < eventTypes.length; index++) {
    		// The search uses the standard localized title, never an eventDisplayNames override,
    		// URL-encoded as UTF-8; e.g. a space in the title becomes a plus sign.
    		String link = queryForHostFilter(CoreNamespace.CNS, "Events", "from="+startCalendar.getTime().getTime() + "&to=" + endCalendar.getTime().getTime() + "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryTitle&searchType_0=" + "EQUAL" + "&searchQuery_0=" + URLEncoder.encode(eventTypes[index].getTitleResource().getString(getLocale()), "UTF-8"));
    		links[index] = link;
    	}
		return links;
	}
	    	
	/**
	 * Gets the alternative name to display for the event type at the given index.  If there is no 
	 * alternative (name mapped), then the standard title resource is returned.
	 * @param index of the event or color to get the name of.
	 * @return the alternative or standard title resource string of the event.
	 */
	public String getEventDisplayName(int index) {
		// Lookup goes by event number, so an override applies to that type at whatever index it
		// sits; the index must be within eventTypes.
		if (eventDisplayNames != null && eventDisplayNames.containsKey(eventTypes[index].getNumber())) {
			return eventDisplayNames.get(eventTypes[index].getNumber());
		} else {
			return eventTypes[index].getTitleResource().getString(getLocale());
		}
	}
	
	/**
	 * Gets the color for the event type at the given index.
	 * @param index of the event to get color of.
	 * @return the color for the event type at the given column index.
	 */
    public Color getColor(int index) {
    	// An index at or beyond colors.length throws ArrayIndexOutOfBoundsException.
    	return colors[index];
    }

}
