/*
 * Builds the parameter map that fills the Network module's summary report: firewall and
 * payload-filter totals, short top lists and three rendered bar-graph images. getReportData copies
 * the report's time, host and tag filters, connection, locale and period unit into instance
 * fields. The three private render helpers read those fields instead of taking them as arguments,
 * so they only work after getReportData has set them, and one instance serves one report at a
 * time. Each helper walks the report's time range one period unit at a time, adds one bar per
 * period, and returns the rendered image as an in-memory stream that goes into the map.
 */
package com.pelsavio.ds.network.report;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.CounterForReport;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.SystemEventUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.NetworkReportUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class encapsulates the contents of a Summary Report for the Network module.
 */
public class NetworkSummaryReportDataProvider extends AbstractReportDataProvider {
	/**
	 * Overwritten on each getReportData call from the target report; the render helpers read these
	 * fields, so their values always belong to the report most recently passed in.
	 */
	private TimeFilter timeFilter;
	private HostFilter hostFilter;
	private TagFilter tagFilter;
	private TNConnection connection;	
	/**
	 * Created as LimitFilter(5) and passed to every top-list query (denied packets, detected
	 * packets, traffic analysis and both payload lists), so all lists share one size limit.
	 */
	private LimitFilter utilLimitFilter;
	
	/**
	 * Period unit taken from the report; it sets both the width of each bar's time slice in the
	 * history graphs and the labels DateUtilities builds for each bar.
	 */
	private int reportPeriodUnitForCounters;
	private Locale locale;	
	private Report report;
	private ResourceManager reportResourceManager;
	
	/**
	 * Factory for creating instances of {@link NetworkSummaryReportDataProvider}.
	 */
	public static class NetworkSummaryReportDataProviderFactory extends AbstractReportDataProviderFactory {
		/**
		 * Passes the report name this factory serves to the base factory.
		 */
		public NetworkSummaryReportDataProviderFactory() {
			super("SummaryReport");
		}
		
		/**
		 * Returns a new provider on each call, which matters because a provider keeps per-report
		 * state in its fields.
		 */
		public NetworkSummaryReportDataProvider createReportDataProvider() {
			return new NetworkSummaryReportDataProvider();
		}
	}

	protected static final Log log = LogFactory.getLog(NetworkSummaryReportDataProvider.class);
	
	/**
	 * This method instantiates, populates, and returns a collection of parameters for this report.
	 */
	public Map<String, Object> getReportData(Report targetReport) throws Exception {
	    Map<String, Object> parameters = new HashMap<String, Object>();
	    // All three history graphs share this 500 by 150 size.
	    int barGraphWidth = 500;
	    int barGraphHeight = 150;	   	    
	    // Declared outside the try so the finally block can reach them; each stays null when its
	    // module is hidden, and the null checks there skip it.
	    ByteArrayInputStream packetHistoryBarGraphInputStream = null;
	    ByteArrayInputStream payloadHistoryBarGraphInputStream = null;
	    ByteArrayInputStream trafficAnalysisHistoryBarGraphInputStream = null;
	    
	    // These assignments must come before any render helper runs, since the helpers read the
	    // fields rather than parameters.
	    this.report = targetReport;
	    this.timeFilter = report.getTimeFilter();
	    this.hostFilter = report.getHostFilter();
	    this.tagFilter = report.getTagFilter();
	    this.connection = report.getConnection();
	    this.utilLimitFilter = new LimitFilter(5);
	    // The locale comes from the connection, not the report, and is used both for the graphs
	    // and for the top-list queries.
	    this.locale = connection.getLocale();
	    this.reportPeriodUnitForCounters = report.getReportPeriodUnitForCounters();
	    this.reportResourceManager = report.getReportResourceManager();
	    
	    // The guard avoids building the message, including the tenant lookup, when debug logging
	    // is off.
	    if(log.isDebugEnabled()) {
	        log.debug("Thread ID: " + connection.getThreadID() + ", Connection name: " + connection.getSessionName() + ", tenant ID: " + connection.getTenantInfo().getTenantName());
	    }

		// Visibility is decided per module from the user's choice to hide unlicensed modules and
		// the connection context; both flags go into the map before the early return so the report
		// can read them in every case.
		boolean isFWVisible = ManagerGlobals.isVisible(NetworkPluginConstants.FW, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext());
		boolean isDPIVisible = ManagerGlobals.isVisible(NetworkPluginConstants.DPI, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext());
		parameters.put("isFWVisible", new Boolean(isFWVisible));
		parameters.put("isDPIVisible", new Boolean(isDPIVisible));
		
		//If both modules not visible skip process. 
		if (! isFWVisible && ! isDPIVisible){
			// With neither module visible the map holds only the two flags, and no graph is
			// rendered and no count is queried.
			return parameters;
		}
	    
	    // public class level variables, subroutines use them without passed as parameters of subs
	    // in order to prevent too many passed parameter to a sub
	    try {
	    	if (isFWVisible){
	    		List<CounterForReport> topDeniedPackets = new ArrayList<CounterForReport>();
	    		List<CounterForReport> topDetectedPackets = new ArrayList<CounterForReport>();	    		
	    		long deniedPacketsTotal = 0;
	    		long logOnlyPacketsTotal = 0;
	    		long attacksDetectedByTrafficAnalysis = 0;
	    
	    		// bar graphs    
	    		packetHistoryBarGraphInputStream = renderFirewallPacketHistoryBar(barGraphWidth, barGraphHeight);	    		
	    		// Both history graphs start at the same time and step by the same unit, so their
	    		// bars line up period for period.
	    		trafficAnalysisHistoryBarGraphInputStream = renderTrafficAnalysisHistoryBar(barGraphWidth, barGraphHeight);
	    		    		
	    		// summary numbers
	    		topDeniedPackets = ReportUtilities.convertCountersToCounterForReports(NetworkCounterUtilities.getCounterPacketsPrevented(timeFilter, hostFilter, tagFilter, utilLimitFilter, locale, connection));
	    		topDetectedPackets = ReportUtilities.convertCountersToCounterForReports(NetworkCounterUtilities.getCounterPacketsDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter, locale, connection));
	    		// These totals cover the whole time filter and take no limit filter, so they count
	    		// every matching packet, not only the ones in the top lists.
	    		deniedPacketsTotal = NetworkCounterUtilities.getCounterPacketPreventedSum(timeFilter, hostFilter, tagFilter, connection);	    		    		
	    		logOnlyPacketsTotal = NetworkCounterUtilities.getCounterPacketDetectOnlySum(timeFilter, hostFilter, tagFilter, connection);	    		
	    		// Attacks are summed as system events of the trafficAnalysisEvents kinds over the
	    		// full from-to range of the time filter.
	    		attacksDetectedByTrafficAnalysis = SystemEventUtilities.getSystemEventSum(timeFilter.getFrom(), timeFilter.getTo(), hostFilter, tagFilter, NetworkPluginConstants.trafficAnalysisEvents, connection);

	    		// map the bar graph streams to their properties
	    		parameters.put("packetHistoryBarGraphInputStream", packetHistoryBarGraphInputStream);
	    		parameters.put("trafficAnalysisHistoryBarGraphInputStream", trafficAnalysisHistoryBarGraphInputStream);
	    		parameters.put("topDeniedPackets", new ArrayList<CounterForReport>(topDeniedPackets));
	    		parameters.put("topDetectedPackets", new ArrayList<CounterForReport>(topDetectedPackets));
	    		parameters.put("deniedPacketsTotal", new Long(deniedPacketsTotal));
	    		parameters.put("logOnlyPacketsTotal", new Long(logOnlyPacketsTotal));
	    		parameters.put("attacksDetectedByTrafficAnalysis", new Long(attacksDetectedByTrafficAnalysis));
	    
	    		// process summary traffic analysis numbers
	    		HashMap<Integer, String> eventDisplayNames = new HashMap<Integer, String>(NetworkPluginConstants.trafficAnalysisEvents.length); 
	    		// Maps each traffic-analysis event number to a localized name from the report's
	    		// resource bundle; getSystemEventCounts receives this map to label the counters it
	    		// returns.
	    		eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT.getNumber(), reportResourceManager.getString("summaryReport.trafficAnalysis.agentProbeFingerprint"));
	    		eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_NULL.getNumber(), reportResourceManager.getString("summaryReport.trafficAnalysis.agentProbeNull"));
	    		eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SCAN.getNumber(), reportResourceManager.getString("summaryReport.trafficAnalysis.agentProbeScan"));
	    		eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SYNFIN.getNumber(), reportResourceManager.getString("summaryReport.trafficAnalysis.agentProbeSynFin"));
	    		eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_XMAS.getNumber(), reportResourceManager.getString("summaryReport.trafficAnalysis.agentProbeXmas"));
	    
	    		// Unlike the attack total above, this list is cut by utilLimitFilter and labelled
	    		// through eventDisplayNames.
	    		List<CounterForReport> topTrafficAnalysis = ReportUtilities.convertCountersToCounterForReports(SystemEventUtilities.getSystemEventCounts(timeFilter, hostFilter, tagFilter, utilLimitFilter, NetworkPluginConstants.trafficAnalysisEvents, eventDisplayNames, locale, connection));
	    		
	    		parameters.put("topTrafficAnalysis", topTrafficAnalysis);
	    		parameters.put("firewallDetectionChartIconPath", PlatformAssetPaths.getDotIconAssetPath(NetworkPluginConstants.COLOR_PACKET_DETECTED).getResourcePath());
	    		parameters.put("firewallPreventionChartIconPath", PlatformAssetPaths.getDotIconAssetPath(NetworkPluginConstants.COLOR_PACKET_PREVENTED).getResourcePath());
	    		parameters.put("trafficAnalysisIconPath", PlatformAssetPaths.ICON_ATTACK.getResourcePath());
	    		parameters.put("packetFilterIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_FW));
	    	}
	    	
	    	// Payload-filter section; it runs independently of the firewall section, so either or
	    	// both can fill the map.
	    	if (isDPIVisible){
	    		List<CounterForReport> topPreventedPayload = new ArrayList<CounterForReport>();
	    		List<CounterForReport> topDetectedPayload = new ArrayList<CounterForReport>();
	    
	    		long payloadPreventedSum = 0;
	    		long payloadDetectedSum = 0;
	    
	    		// bar graph
	    		payloadHistoryBarGraphInputStream = renderPayloadHistoryBar(barGraphWidth, barGraphHeight);		
	    		
	    		// Each payload query gets its own new PayloadOptionsFilter; the two sums cover the
	    		// whole time range with no limit filter.
	    		payloadPreventedSum = NetworkCounterUtilities.getCounterPayloadPreventedSum(timeFilter, hostFilter, tagFilter, new PayloadOptionsFilter(), connection);
	    		payloadDetectedSum = NetworkCounterUtilities.getCounterPayloadDetectedSum(timeFilter, hostFilter, tagFilter, new PayloadOptionsFilter(), connection);
	    
	    		topPreventedPayload = ReportUtilities.convertCountersToCounterForReports(NetworkCounterUtilities.getCounterPayloadPrevented(timeFilter, hostFilter, tagFilter, utilLimitFilter, new PayloadOptionsFilter(), null, locale, connection));
	    		topDetectedPayload = ReportUtilities.convertCountersToCounterForReports(NetworkCounterUtilities.getCounterPayloadDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter, new PayloadOptionsFilter(), null, locale, connection));
	    
	    		// map the bar graph streams to their properties
	    		parameters.put("payloadHistoryBarGraphInputStream", payloadHistoryBarGraphInputStream);
	    
	    		// list and summary numbers
	    		parameters.put("topPreventedPayload", new ArrayList<CounterForReport>(topPreventedPayload));
	    		parameters.put("topDetectedPayload", new ArrayList<CounterForReport>(topDetectedPayload));
	    		parameters.put("payloadPreventedSum", new Long(payloadPreventedSum));
	    		parameters.put("payloadDetectedSum", new Long(payloadDetectedSum));
	    		// The prevent and detect-only dot icons use the same two colours as the bars in
	    		// renderPayloadHistoryBar, so the legend matches the graph.
	    		parameters.put("payloadFilterChartPreventIconPath", PlatformAssetPaths.getDotIconAssetPath(NetworkPluginConstants.COLOR_PAYLOAD_FILTER_PREVENT).getResourcePath());
	    		parameters.put("payloadFilterChartDetectIconPath", PlatformAssetPaths.getDotIconAssetPath(NetworkPluginConstants.COLOR_PAYLOAD_FILTER_DETECT_ONLY).getResourcePath());
	    		// packetFilterIconPath, payloadFilterIconPath and trafficAnalysisIconPath are set
	    		// here as well as in the firewall section, with the same values, so the keys exist
	    		// when only payload filtering is visible; a repeated put just replaces the value.
	    		parameters.put("packetFilterIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_FW));
	    		parameters.put("payloadFilterIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_DPI));	    		

	    		// other icons
	    		parameters.put("trafficAnalysisIconPath", PlatformAssetPaths.ICON_ATTACK.getResourcePath());	    		
	    		parameters.put("packetFilterIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_FW));
	    		parameters.put("payloadFilterIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_DPI));
	    	}
			
	    } catch (IOException e) {
	    	/*	
	    	 *  TODO: Add internationalized string resources to error message?
	    	 */
	    	
	    	throw new Exception(e);
	    }
	    finally {
	  	  // close these streams if they have been populated
	    	if (payloadHistoryBarGraphInputStream != null) payloadHistoryBarGraphInputStream.close();
	        // Closing a ByteArrayInputStream has no effect on its data, so the streams already
	        // placed in the map can still be read after this point.
	        if (packetHistoryBarGraphInputStream != null)  packetHistoryBarGraphInputStream.close();
	        if (trafficAnalysisHistoryBarGraphInputStream != null)  trafficAnalysisHistoryBarGraphInputStream.close();
	    }		
		
		// Reached only when nothing was thrown; an IOException from either section is rethrown
		// wrapped in a plain Exception after the finally block has run.
		return parameters;
	}
	
	
	/**
	 * The bars for each period are added by NetworkReportUtilities.addBarForPeriodPacket, which is
	 * handed the graph and the current period bounds.
	 */
	private ByteArrayInputStream renderFirewallPacketHistoryBar(int barGraphWidth, int barGraphHeight) throws Exception {
        Calendar startPeriod = timeFilter.getFromCalendar();
		// endPeriod starts at the range's start and is moved one unit ahead, so the first slice
		// runs from the start to one unit later; the return value of this first increment is
		// ignored.
		Calendar endPeriod = timeFilter.getFromCalendar();
		report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
		
       	BarGraph b = new BarGraph(locale); 
       	// A do-while, so at least one bar is drawn even when the range is shorter than one unit.
       	// Each pass moves startPeriod and then endPeriod forward one unit, keeping them one unit
       	// apart; the loop stops once incrementPeriod returns true for endPeriod against the
       	// range's end.
       	do {
            NetworkReportUtilities.addBarForPeriodPacket(b, reportPeriodUnitForCounters, startPeriod, endPeriod, hostFilter, tagFilter, connection);
            report.incrementPeriod(startPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
        } while (! report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1));
       	b.setWidth(barGraphWidth);
       	b.setHeight(barGraphHeight);
       	b.setEnableSecondaryAxisLabel(true);

       	// The graph is rendered through GraphCache with the connection context before its image
       	// bytes are read into the returned stream.
       	GraphCache.render(b, connection.getContext());
       	ByteArrayInputStream packetHistoryBarGraphInputStream = new ByteArrayInputStream(b.getImage());
       	
       	return packetHistoryBarGraphInputStream;		
	}

	/**
	 * Unlike the packet graph, each bar is built here: for every period the per-event
	 * traffic-analysis totals become one multi-value bar, using the same period walk as
	 * renderFirewallPacketHistoryBar.
	 */
	private ByteArrayInputStream renderTrafficAnalysisHistoryBar(int barGraphWidth, int barGraphHeight) throws Exception {
        Calendar startPeriod = timeFilter.getFromCalendar();
		Calendar endPeriod = timeFilter.getFromCalendar();
		report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
		
       	BarGraph b = new BarGraph(locale); 
        // Five colours in a fixed order, handed to every MultiValueBar together with the totals
        // array from getEventTotals; keep this order in step with that array.
        Color[] colors = new Color[] {NetworkPluginConstants.COLOR_AGENT_PROBE_XMAS,
                NetworkPluginConstants.COLOR_AGENT_PROBE_SYNFIN,
                NetworkPluginConstants.COLOR_AGENT_PROBE_NULL,
                NetworkPluginConstants.COLOR_AGENT_PROBE_SCAN,
                NetworkPluginConstants.COLOR_AGENT_PROBE_FINGERPRINT,
        };	            
       	do {
       		// Totals per event number for this period only; getEventTotals then turns them into
       		// the float array for the bar, using trafficAnalysisEvents.
       		HashMap<Integer, Long> eventTotalsForPeriod = SystemEventUtilities.getSystemEventTotals(startPeriod.getTime(), endPeriod.getTime(), hostFilter, tagFilter, NetworkPluginConstants.trafficAnalysisEvents, connection);
       		float[] totals = SystemEventUtilities.getEventTotals(NetworkPluginConstants.trafficAnalysisEvents, eventTotalsForPeriod);            
       		// The primary label is built from the period start, the secondary label from both
       		// start and end; setEnableSecondaryAxisLabel below turns the latter on.
       		b.addBar(new MultiValueBar(DateUtilities.getBarGraphLabel(reportPeriodUnitForCounters, connection, startPeriod), DateUtilities.getBarGraphSecondaryLabel(reportPeriodUnitForCounters, connection, startPeriod, endPeriod), totals, colors));

       		report.incrementPeriod(startPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
        } while (! report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1));       
       	b.setWidth(barGraphWidth);
       	b.setHeight(barGraphHeight);
       	b.setEnableSecondaryAxisLabel(true);

       	GraphCache.render(b, connection.getContext());
       	ByteArrayInputStream trafficAnalysisHistoryBarGraphInputStream = new ByteArrayInputStream(b.getImage());
       	
       	return trafficAnalysisHistoryBarGraphInputStream;
	}	

    
    /**
     * Same period walk as the other helpers; each bar carries two values, prevented first and
     * detected-only second, in the matching two colours.
     */
    private ByteArrayInputStream renderPayloadHistoryBar(int barGraphWidth, int barGraphHeight) throws Exception {
        Calendar startPeriod = timeFilter.getFromCalendar();
		Calendar endPeriod = timeFilter.getFromCalendar();
		report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
    	
        BarGraph b = new BarGraph(locale); 
		do {
		    // A fresh TimeFilter is built for each period, so each sum counts only that slice
		    // rather than the whole report range.
		    long payloadPreventedSum = NetworkCounterUtilities.getCounterPayloadPreventedSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter ,tagFilter, new PayloadOptionsFilter(), connection);
		    long payloadDetectedSum = NetworkCounterUtilities.getCounterPayloadDetectedSum(new TimeFilter(startPeriod.getTime(), endPeriod.getTime()), hostFilter, tagFilter, new PayloadOptionsFilter(), connection);
			b.addBar(new MultiValueBar(DateUtilities.getBarGraphLabel(reportPeriodUnitForCounters, connection, startPeriod), DateUtilities.getBarGraphSecondaryLabel(reportPeriodUnitForCounters, connection, startPeriod, endPeriod),
					new float[] { payloadPreventedSum, payloadDetectedSum },new Color[] { NetworkPluginConstants.COLOR_PAYLOAD_FILTER_PREVENT, NetworkPluginConstants.COLOR_PAYLOAD_FILTER_DETECT_ONLY }));
			report.incrementPeriod(startPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1);
		} while (!report.incrementPeriod(endPeriod, timeFilter.getToCalendar(), reportPeriodUnitForCounters, 1));       
       	b.setWidth(barGraphWidth);
       	b.setHeight(barGraphHeight);
       	b.setEnableSecondaryAxisLabel(true);

       	GraphCache.render(b, connection.getContext());
       	ByteArrayInputStream payloadHistoryBarGraphInputStream = new ByteArrayInputStream(b.getImage());	            
       	return payloadHistoryBarGraphInputStream;
    }

}
