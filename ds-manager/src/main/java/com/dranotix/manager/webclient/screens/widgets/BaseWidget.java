/*
 * Holds the state every dashboard widget shares, plus the helpers built on it. init copies the
 * time window, timescale, trend tolerance, user context, host and tag filters, host group list and
 * non-host flag out of a parameter map. Subclasses then read these through getters, filter
 * factories and query-link helpers that delegate to WidgetUtilities. Number formatters are built
 * lazily for each instance, while dimension lookups go through a static cache shared by all
 * widgets.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.SparkLine;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.util.WidgetUtilities;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.ui.AbstractDashboardWidget;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseWidget extends AbstractDashboardWidget {
	public static final Color BACKGROUND_COLOR = Color.WHITE;
	
	public static final int WIDGET_PIE_GRAPH_DIAMETER = 140;
	public static final int WIDGET_BAR_GRAPH_WIDTH = 450;
	public static final int WIDGET_BAR_GRAPH_HEIGHT = 195;
	public static final int WIDGET_BAR_GRAPH_WIDTH_3x1 = 750;
	public static final int WIDGET_HISTORY_LABEL_WIDTH = 120;
	public static final int WIDGET_LEGEND_WIDTH = 120;
	public static final int WIDGET_TITLE_HEIGHT = 35;
	public static final int SPARKLINE_WIDTH = 84;
	public static final int SPARKLINE_HEIGHT = 20;

	protected static final Log m_log = LogFactory.getLog(BaseWidget.class);

	/*
	 * parameters common to all widgets
	 */
	protected Date from;
	protected Date to;
	protected Date previousFrom;
	protected Date previousTo;
	protected Date now;
	protected Date previousNow;
	protected int timescale;
	protected int trendTolerance;
	protected UserContext context;
	protected HostFilter hostFilter;
	protected TagFilter tagFilter;
	protected List<HostGroup> allHostGroups;
	protected boolean includeNonHost;
	
	// For efficient locale-specific number formatting
	private NumberFormat iformat;
	private NumberFormat fformat;

	/**
	 * If a key is missing from the map, its Date, filter and list fields stay null and timescale
	 * falls back to 2. trendTolerance and includeNonHost keep their current values, which are 0
	 * and false on a new widget. A value of the wrong type throws ClassCastException at its cast.
	 */
	public void init(Map< String, Object > parameters)
	{
		from = (Date)parameters.get("from");
		to = (Date)parameters.get("to");
		previousFrom = (Date)parameters.get("previousFrom");
		previousTo = (Date)parameters.get("previousTo");
		now = (Date)parameters.get("now");
		previousNow = (Date)parameters.get("previousNow");
		Integer timescaleObject = (Integer)parameters.get("timescale");
		if (timescaleObject != null) {
			timescale = timescaleObject;
		} else {
			// default to the 24 hour view
			timescale = 2;
		}
		Integer trendToleranceObject = (Integer)parameters.get("trendTolerance");
		if (trendToleranceObject != null) {
			trendTolerance = trendToleranceObject;
		}
		
		context = (UserContext)parameters.get("context");
		hostFilter = (HostFilter)parameters.get("hostFilter");
		tagFilter = (TagFilter)parameters.get("tagFilter");
		allHostGroups = (List<HostGroup>)parameters.get("allHostGroups");
		
		Boolean includeNonHostObject = (Boolean)parameters.get("includeNonHost");
		if (includeNonHostObject != null) {
			includeNonHost = includeNonHostObject;
		}
	}
	
	protected UserContext getContext() {
		return context;
	}
	
	protected HostFilter getHostFilter() {
		return hostFilter;
	}
	
	protected TagFilter getTagFilter() {
		return tagFilter;
	}
	
	/**
	 * With includePrevious, the filter carries the previousFrom..previousTo window as well as
	 * from..to.
	 */
	protected TimeFilter getTimeFilter(boolean includePrevious) {
		if (includePrevious) {
			return new TimeFilter(from, to, previousFrom, previousTo);
		} else {
			return new TimeFilter(from, to);
		}
	}

	/**
	 * Spans previousNow to now instead of the from/to window.
	 */
	protected TimeFilter getUnroundedTimeFilter() {
		return new TimeFilter(previousNow, now);
	}

	protected LimitFilter getLimitFilter() {
		return new LimitFilter();
	}
	
	protected LimitFilter getLimitFilter(int limit) {
		return new LimitFilter(limit);
	}

	protected boolean isIncludeNonHost() {
		return includeNonHost;
	}
	
	/**
	 * Calls WidgetUtilities directly with the widget's own namespace, so an override of the
	 * three-argument overload, like the one in ComponentStatusWidget, does not change links built
	 * here.
	 */
	protected String queryForHostFilter(String screenName, String query) {
		return WidgetUtilities.queryForHostFilter(getNamespace(), screenName, query, getHostFilter(), getContext());
	}
	
	protected ScreenPath screenPathForHostFilter(String screenName, String query) {
		return WidgetUtilities.screenPathForHostFilter(getNamespace(), screenName, query, getHostFilter());
	}
	
	protected String queryForHostFilter(Namespace namespace, String screenName, String query) {
		return WidgetUtilities.queryForHostFilter(namespace, screenName, query, getHostFilter(), getContext());
	}
	
	/**
	 * Swaps the link's host filter for a new one of type 4 when Security.hostViewAllowed returns
	 * 1, and type 0 otherwise. "Hosts?x=1" becomes "Hosts?" plus the filter parameters plus
	 * "&x=1". With no '?', the result ends in '&'. A lone "?" splits into zero parts, and two '?'
	 * make three parts; both throw IllegalArgumentException.
	 */
	protected String queryForClearingHostFilter(String query) {
		HostFilter hf = new HostFilter(0, null, null, null, context);
		if (Security.hostViewAllowed(context) == 1) {
			hf = new HostFilter(4, null, null, null, context);
		}
		String[] queryParts = query.split("\\?");
		if (queryParts.length < 1 || queryParts.length > 2) {
			throw new IllegalArgumentException(); // should never be either less than 1, or more than 2
		}
		String queryParams = "";
		if (queryParts.length == 2) {
			queryParams = queryParts[1];
		}
		return queryParts[0] + "?" + hf.getQueryParams() + "&" + queryParams;
	}

	/**
	 * Picks a font size from the digit count, 6px smaller per extra digit: 42 gives 49, 999 gives
	 * 43, 12345 gives 31, and 7 or more characters give 19. A minus sign counts as a character, so
	 * -99 is sized like 999.
	 */
	protected int bigFontPx( long number ) {
		int length = String.valueOf(number).length();
		if ( length < 3 ) {
			return 49;
		} else if ( length < 4 ) {
			return 43;
		} else if ( length < 5 ) {
			return 37;
		} else if ( length < 6 ) {
			return 31;
		} else if ( length < 7 ) {
			return 25;
		} else {
			return 19;
		}
	}
	
	public List<HostGroup> getAllHostGroups() {
		return allHostGroups;
	}
	
	/**
	 * Built on first use from rm.getLocale() and then reused by both integer overloads, so it
	 * keeps the locale it was created with.
	 */
	public String getLocalizedString(int value) {
		if( iformat == null ) {
			iformat = NumberFormat.getIntegerInstance( rm.getLocale() );
		}
		return iformat.format( value );
	}
	
	public String getLocalizedString(long value) {
		if( iformat == null ) {
			iformat = NumberFormat.getIntegerInstance( rm.getLocale() );
		}
		return iformat.format( value );
	}
	
	/**
	 * The formatter is shared, so the fraction digits are set again on every call. With 2 digits,
	 * 3.5f prints as 3.50 in an English locale; a later call with 0 prints 4.
	 */
	public String getLocalizedString(float value, int fractionDigits) {
		if( fformat == null ) {
			fformat = NumberFormat.getInstance(rm.getLocale() );
		}
		fformat.setMaximumFractionDigits(fractionDigits);
		fformat.setMinimumFractionDigits(fractionDigits);
		return fformat.format( value );
	}
	
	public int getTrendTolerance() {
		return trendTolerance;
	}

	public int getWidgetHistoryLabelWidth() {
		return get("dimensions.widget.history.label.width", WIDGET_HISTORY_LABEL_WIDTH );
	}

	/**
	 * Keys combine the locale and the resource key, for example
	 * "en_US_dimensions.widget.history.label.width". The map is static, so every widget instance
	 * shares it.
	 */
	protected static final Map<String,Integer> widthCache = Collections.synchronizedMap( new HashMap<String,Integer>() );
	/**
	 * A resource value of 0 counts as unset and becomes defaultValue. Either result is cached, so
	 * later calls for the same locale and key skip rm.
	 */
	public int get(String key, int defaultValue) {
		String cacheKey = rm.getLocale().toString() + "_" + key;
		Integer cachedValue = widthCache.get(cacheKey);
		if( cachedValue != null ) {
			return cachedValue;
		}
		
		int value = rm.getInt(key, false);
		if( value == 0 ) {
			value = defaultValue;
		}
		widthCache.put( cacheKey, value );
		return value;
	}
	
	public boolean is24HourView() {
		return timescale == 2;
	}

	public boolean is7DayView() {
		return timescale == 1;
	}
	
	/**
	 * A 7-day view gives 6; the 24-hour view and any other timescale give 1.
	 */
	public int getHoursPerSampleBucket() {
		int hoursPerBucket;
		if ( is7DayView() ) {
			hoursPerBucket = 6;
		} else {
			hoursPerBucket = 1;
		}
		return hoursPerBucket;
	}

	public SparkLine getInlineSparkLine() {
		SparkLine sparkLine = new SparkLine(getLocale());
		sparkLine.setWidth(SPARKLINE_WIDTH);
		sparkLine.setHeight(SPARKLINE_HEIGHT);
		return sparkLine;
	}
}
