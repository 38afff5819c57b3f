/*
 * Builds the parameter map for an attack report from counters held by the manager. getReportData
 * copies the time, host and tag filters, connection, locale and resource manager from the given
 * Report into fields, then checks firewall and deep packet inspection (DPI) visibility. For each
 * visible module it queries NetworkCounterUtilities and SystemEventUtilities for sums and top-five
 * lists, and stores the counts as localized strings. The nested factory returns a new provider on
 * each call. Every call resets all fields first, so the fields hold state only for the length of
 * one call.
 */
package com.pelsavio.ds.network.report;

import com.dranotix.commoncore.resources.ResourceManager;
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
import com.pelsavio.ds.network.util.PayloadOptionsFilter;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Network Attack Report data provider
 */
public class NetworkAttackReportDataProvider extends AbstractReportDataProvider
{
	/**
	 * Shared by all instances; used only for the debug line that identifies the thread, session
	 * and tenant of the connection.
	 */
	protected final static Log log = LogFactory.getLog(NetworkAttackReportDataProvider.class);
	
	/**
	 * Set from the report on each call; the full filter goes to the counter queries, while its
	 * from/to bounds go to the traffic-analysis totals query.
	 */
	private TimeFilter           timeFilter;
	/**
	 * Host filter from the report, passed unchanged to every counter and system-event query.
	 */
	private HostFilter           hostFilter;
	/**
	 * Tag filter from the report, passed unchanged to every counter and system-event query
	 * alongside the host filter.
	 */
	private TagFilter            tagFilter;
	/**
	 * Connection from the report; it supplies the locale, the context for each visibility check,
	 * the debug details, and it is the last argument of every query.
	 */
	private TNConnection         connection;
	/**
	 * Limit filter built with 5 in getReportData and reused by every top list, so each list is
	 * capped by that same object.
	 */
	private LimitFilter          utilLimitFilter;
	/**
	 * Taken from the connection, not the report; passed to the percentage formatter and to the
	 * top-list queries.
	 */
	private Locale               locale;
	/**
	 * Report being filled; besides supplying the inputs, its getLocalizedString formats every
	 * count stored in the result.
	 */
	private Report               report;
	/**
	 * Report resource manager; used only to look up the display names of the five traffic-analysis
	 * probe events.
	 */
	private ResourceManager    reportResourceManager;
	
	/**
	 * Factory that hands out providers for this report.
	 */
	public static class NetworkAttackReportDataProviderFactory extends
	        AbstractReportDataProvider.AbstractReportDataProviderFactory
	{
		/**
		 * Registers under the fixed name "AttackReport" through the base factory constructor.
		 */
		public NetworkAttackReportDataProviderFactory()
		{
			super("AttackReport");
		}
		/**
		 * Returns a new provider on each call, so field state from one report never carries into
		 * another provider's run.
		 */
		@Override
		public NetworkAttackReportDataProvider createReportDataProvider()
		{
			// No arguments; every field is filled later by getReportData.
			return new NetworkAttackReportDataProvider();
		}
	}
	
	/**
	 * whether user choose to hide unlicensed modules
	 */
	private boolean userChooseToHideUnlicensedModules = false;

	/**
	 * Retrieve/calculate the data and store the
	 * data in a Hash Map and return it
	 *@param targetReport this is the target report referring to the containing report.
	 */
	public Map<String, Object> getReportData(Report targetReport) throws Exception
	{
		// Result map: each value is a Boolean flag, a localized String, or a
		// List<CounterForReport>. No exception is caught, so any failing query stops the method
		// with no partial map returned.
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Must be assigned first, because every following field is read from this report.
		report = targetReport;
		// Filters are read once here and shared by all the queries below; changing them mid-run
		// would mix ranges across figures.
		timeFilter = report.getTimeFilter();
		hostFilter = report.getHostFilter();
		tagFilter = report.getTagFilter();
		connection = report.getConnection();
		// A single limit of 5 is applied to every top list built below, both rule lists and host
		// lists.
		utilLimitFilter = new LimitFilter(5);  //get top 5 for each by default
		// Locale is taken from the connection; the same value drives all percentage strings and
		// list formatting.
		locale = connection.getLocale();
		reportResourceManager = report.getReportResourceManager();
		// Flag passed to every ManagerGlobals.isVisible call below, so one user choice governs
		// both module sections.
		userChooseToHideUnlicensedModules = report.isUserChooseToHideUnlicensedModules();
		if(log.isDebugEnabled()){
			// Message is built only when debug logging is on, so the string concatenation costs
			// nothing otherwise.
			log.debug("Thread ID: " + connection.getThreadID() + ", Connection name: " + connection.getSessionName() + ", tenant ID: " + connection.getTenantInfo().getTenantName());
		}
		// Visibility is computed once per module with report.getConnection(), which is the same
		// object stored in connection above.
		boolean isFWVisible  = ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModules, report.getConnection().getContext());
		// Same check as for the firewall, but for the DPI module constant.
		boolean isDPIVisible  = ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, report.getConnection().getContext());
		
		//put the visibility flags of both modules
		parameters.put("isFWVisible", new Boolean(isFWVisible));
		// Both flags are stored before the early return, so the map always carries isFWVisible and
		// isDPIVisible whatever follows.
		parameters.put("isDPIVisible", new Boolean(isDPIVisible));
		
		//return immediately if both of them are not visible
		if (!isFWVisible && !isDPIVisible)
		{
			// When neither module is visible, the result holds only the two flag entries and no
			// counter query runs.
			return parameters;
		}
		
		// *** FIREWALL STATEFUL ***//
		
		if(isFWVisible){
			
			// Filled after the totals below as "prevent / prevent+detect" plus a percentage
			// string.
			String firewallStatefulRatio = "";
			
			// Firewall/Stateful - Prevent
			long denyFilterPrevent = 0;
			// Prevented total is the deny-filter sum plus the stateful sum; e.g. 30 + 10 gives 40.
			long statefulPrevent = 0;
			long firewallStatefulPreventTotal = 0;
			denyFilterPrevent = NetworkCounterUtilities.getCounterPacketPreventedFilterSum( timeFilter, hostFilter, tagFilter, connection);
			// Same four filters and connection as the deny-filter query, so the two sums cover the
			// same range and hosts.
			statefulPrevent = NetworkCounterUtilities.getCounterPacketPreventedStaticCodeSum( timeFilter, hostFilter, tagFilter, connection);
			firewallStatefulPreventTotal = denyFilterPrevent + statefulPrevent;
			// Firewall/Stateful - Detect
			long denyFilterDetect = 0;
			// Detected figures mirror the prevented ones: deny-filter detections plus stateful
			// detections.
			long statefulDetect = 0;
			long firewallStatefulDetectTotal = 0;
			denyFilterDetect = NetworkCounterUtilities.getCounterPacketDetectedFilterSum( timeFilter, hostFilter, tagFilter, connection);
			statefulDetect = NetworkCounterUtilities.getCounterPacketDetectedStaticCodeSum( timeFilter, hostFilter, tagFilter, connection);
			// e.g. 45 + 15 = 60 detected.
			firewallStatefulDetectTotal = denyFilterDetect + statefulDetect;
			long firewallStatefulPreventAndDetect = 0;
			// Sum of the two totals; with the numbers above, 40 + 60 = 100, which is the
			// denominator of the firewall ratio.
			firewallStatefulPreventAndDetect = firewallStatefulPreventTotal + firewallStatefulDetectTotal;
			// **** Traffic analysis **** //
			HashMap<Integer, Long> trafficAnalysisTotals = new HashMap<Integer, Long>();
			// Returns event number mapped to count for the traffic-analysis event list; the same
			// map is passed again to getSystemEventCounts for the bar graph.
			trafficAnalysisTotals = SystemEventUtilities.getSystemEventTotals( timeFilter.getFrom(), timeFilter.getTo(),
			        hostFilter, tagFilter, NetworkPluginConstants.trafficAnalysisEvents, connection);
	
			// traffic analysis - agent probe fingerprint - detect
			long trafficAnalysisAgentProbeFingerprintDetect = 0;
			// traffic analysis - agent probe scan - detect
			long trafficAnalysisAgentProbeScanDetect = 0;
			// traffic analysis - agent probe null - detect
			long trafficAnalysisAgentProbeNullDetect = 0;
			// traffic analysis - agent probe synfin - detect
			long trafficAnalysisAgentProbeSynFinDetect = 0;
			// traffic analysis - agent probe xmas - detect
			long trafficAnalysisAgentProbeXmasDetect = 0;
			// traffic analysis - detect
			long trafficAnalysisDetectTotal = 0;
			// traffic analysis - prevent and detect
			long trafficAnalysisPreventAndDetect = 0;
	
			// Each lookup is guarded by containsKey, so an event type missing from the totals
			// keeps its zero instead of unboxing a null Long.
			if ( trafficAnalysisTotals.containsKey(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT.getNumber()))
			{
				trafficAnalysisAgentProbeFingerprintDetect
				        = trafficAnalysisTotals.get(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT.getNumber());
			}
			// The five lookups are independent, so their order has no effect; each reads one probe
			// type's total.
			if ( trafficAnalysisTotals.containsKey(NetworkPluginConstants.AGENT_PROBE_NULL.getNumber()))
			{
				trafficAnalysisAgentProbeNullDetect
				        = trafficAnalysisTotals.get(NetworkPluginConstants.AGENT_PROBE_NULL.getNumber());
			}
			// A missing scan entry leaves the scan count at 0, which still adds cleanly into the
			// detect total.
			if ( trafficAnalysisTotals.containsKey(NetworkPluginConstants.AGENT_PROBE_SCAN.getNumber()))
			{
				trafficAnalysisAgentProbeScanDetect
				        = trafficAnalysisTotals.get(NetworkPluginConstants.AGENT_PROBE_SCAN.getNumber());
			}
			if (trafficAnalysisTotals.containsKey(NetworkPluginConstants.AGENT_PROBE_SYNFIN.getNumber()))
			{
				trafficAnalysisAgentProbeSynFinDetect
				        = trafficAnalysisTotals.get(NetworkPluginConstants.AGENT_PROBE_SYNFIN.getNumber());
			}
			if (trafficAnalysisTotals.containsKey(NetworkPluginConstants.AGENT_PROBE_XMAS.getNumber()))
			{
				trafficAnalysisAgentProbeXmasDetect
				        = trafficAnalysisTotals.get(NetworkPluginConstants.AGENT_PROBE_XMAS.getNumber());
			}
	
			// Detect total sums the five probe counts; e.g. 1 + 2 + 0 + 3 + 4 gives 10.
			trafficAnalysisDetectTotal = trafficAnalysisAgentProbeFingerprintDetect + trafficAnalysisAgentProbeScanDetect
			        + trafficAnalysisAgentProbeNullDetect + trafficAnalysisAgentProbeSynFinDetect
			        + trafficAnalysisAgentProbeXmasDetect;
			// No prevented count is gathered for traffic analysis, so prevent-and-detect equals
			// the detect total.
			trafficAnalysisPreventAndDetect = trafficAnalysisDetectTotal;
	
			//Prevent/Detect % total prevent and detect
			firewallStatefulRatio = report.getLocalizedString(firewallStatefulPreventTotal) + " / "
			        + report.getLocalizedString(firewallStatefulPreventAndDetect) + " "
			        +  ReportUtilities.calculatePercentOfTotalString( firewallStatefulPreventTotal, firewallStatefulPreventAndDetect,  locale);
			
			// Counts are stored as strings formatted by the report, not as numbers, so consumers
			// receive display text.
			parameters.put("trafficAnalysisAgentProbeFingerprintDetect", report.getLocalizedString(trafficAnalysisAgentProbeFingerprintDetect));
			parameters.put("trafficAnalysisAgentProbeScanDetect", report.getLocalizedString(trafficAnalysisAgentProbeScanDetect));
			parameters.put("trafficAnalysisAgentProbeNullDetect", report.getLocalizedString(trafficAnalysisAgentProbeNullDetect));
			parameters.put("trafficAnalysisAgentProbeSynFinDetect", report.getLocalizedString(trafficAnalysisAgentProbeSynFinDetect));
			parameters.put("trafficAnalysisAgentProbeXmasDetect", report.getLocalizedString(trafficAnalysisAgentProbeXmasDetect));
			parameters.put("trafficAnalysisDetectTotal", report.getLocalizedString(trafficAnalysisDetectTotal));
			parameters.put("trafficAnalysisPreventAndDetect", report.getLocalizedString(trafficAnalysisPreventAndDetect));
			// Detect and combined firewall totals go in here; the prevent totals and their parts
			// are stored further down.
			parameters.put("firewallStatefulDetectTotal", report.getLocalizedString(firewallStatefulDetectTotal));
			parameters.put("firewallStatefulPreventAndDetect", report.getLocalizedString(firewallStatefulPreventAndDetect));
			// Ratio text, e.g. "40 / 100 " followed by the string that
			// calculatePercentOfTotalString returns for 40 of 100 in this locale.
			parameters.put("firewallStatefulRatio", firewallStatefulRatio);
			
			
			// Maps event number to localized display name; its keys must match those in the totals
			// map for the bar graph to label each bar.
			HashMap<Integer, String> trafficAnalysisEventDisplayNames = new HashMap<Integer, String>();
			// **** bar graphs
	
			// initialize
			trafficAnalysisEventDisplayNames = new HashMap<Integer, String>(
			        NetworkPluginConstants.trafficAnalysisEvents.length);
	
			// create hashmap of traffic analysis event types and their display names
			trafficAnalysisEventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT.getNumber(),
					reportResourceManager.getString("attackReport.trafficAnalysis.agentProbeFingerprint"));
			// Names come from resource keys under attackReport.trafficAnalysis, one per probe
			// type.
			trafficAnalysisEventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_NULL.getNumber(),
					reportResourceManager.getString("attackReport.trafficAnalysis.agentProbeNull"));
			trafficAnalysisEventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SCAN.getNumber(),
					reportResourceManager.getString("attackReport.trafficAnalysis.agentProbeScan"));
			trafficAnalysisEventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SYNFIN.getNumber(),
					reportResourceManager.getString("attackReport.trafficAnalysis.agentProbeSynFin"));
			trafficAnalysisEventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_XMAS.getNumber(),
					reportResourceManager.getString("attackReport.trafficAnalysis.agentProbeXmas"));
	
			// Starts empty, so the key is still present as an empty list if the visibility check
			// below fails.
			List<CounterForReport> top5TrafficAnalysis = new ArrayList<CounterForReport>();
			// Repeats the isFWVisible check with the same arguments, using connection.getContext()
			// directly.
			if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModules, connection.getContext())){
				// Top event counts use the limit filter, the display names and the totals fetched
				// above, then become report rows.
				top5TrafficAnalysis = ReportUtilities.convertCountersToCounterForReports(
						SystemEventUtilities.getSystemEventCounts(timeFilter, hostFilter, tagFilter, utilLimitFilter,
				        NetworkPluginConstants.trafficAnalysisEvents, trafficAnalysisEventDisplayNames, locale,
				        connection, trafficAnalysisTotals));
			}
	
			// Stored whether or not the list was filled.
			parameters.put("top5TrafficAnalysis", top5TrafficAnalysis);
	
			// Top firewall/stateful entries by prevented and detected packets, again capped at 5.
			List<CounterForReport> top5FirewallStatefuls = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModules, connection.getContext())){
				// Result is converted into report rows like the other lists.
				top5FirewallStatefuls = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterPacketsPreventedAndDetected(timeFilter, hostFilter,
				        tagFilter, utilLimitFilter, locale, connection));
			}
	
			// Stored even when the list is empty.
			parameters.put("top5FirewallStatefuls", top5FirewallStatefuls);
	
			//top5FirewallStatefulHosts
			List<CounterForReport> top5FirewallStatefulHosts = new ArrayList<CounterForReport>();
			// Host ranking for firewall/stateful packet events, under the same five-item limit.
			if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModules, connection.getContext())){
				top5FirewallStatefulHosts = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterHostsPacketPreventedAndDetected(timeFilter, hostFilter,
				        tagFilter, utilLimitFilter, locale, connection));
			}
			//top5TrafficAnalysisHosts
		
			List<CounterForReport> top5TrafficAnalysisHosts = new ArrayList<CounterForReport>();
			
			// Hosts ranked by traffic-analysis events, using the same event list as the totals
			// query.
			if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModules, connection.getContext())){
				top5TrafficAnalysisHosts = ReportUtilities.convertCountersToCounterForReports(
						SystemEventUtilities.getCounterHostsSystemEvent(timeFilter, hostFilter, tagFilter,
				                utilLimitFilter, NetworkPluginConstants.trafficAnalysisEvents, locale, connection));
			}
	
		
			// Both host lists are stored together after they are built; an empty list means the
			// check failed or no data matched.
			parameters.put("top5FirewallStatefulHosts", top5FirewallStatefulHosts);
			parameters.put("top5TrafficAnalysisHosts", top5TrafficAnalysisHosts);
			
			//visibility flag of the firewall module
			parameters.put("isFirewallVisible", new Boolean(ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModules, connection.getContext())));
			
			// Prevented parts and total are stored here rather than next to the detect totals
			// above; HashMap order does not matter to readers of the map.
			parameters.put("denyFilterPrevent", report.getLocalizedString(denyFilterPrevent));
			parameters.put("statefulPrevent", report.getLocalizedString(statefulPrevent));
			parameters.put("firewallStatefulPreventTotal", report.getLocalizedString(firewallStatefulPreventTotal));
			// Detected parts; their total was stored earlier as firewallStatefulDetectTotal.
			parameters.put("denyFilterDetect", report.getLocalizedString(denyFilterDetect));
			parameters.put("statefulDetect", report.getLocalizedString(statefulDetect));
			// Both icon keys resolve the same DPI feature icon asset to a path.
			parameters.put("payloadFilterIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_DPI));
			parameters.put("payloadStaticCodeIconPath", ReportUtilities.mapReportIconAssetPathToPath(NetworkPluginConstants.FEATURE_ICON_DPI));


		}
		// ****************************************************************
		// *** DEEP PACKET inSPECTION(DPI) ***//
		// ****************************************************************
		if (isDPIVisible)
		{
			
			// arguments: user category, severity
			PayloadOptionsFilter payloadFilter = new PayloadOptionsFilter(4, 4);
	
			// The filter takes category then severity. In the code below, severity 4, 3, 2 and 1
			// feed the Critical, High, Medium and Low counts. Categories 4, 3, 2, 1, 6 and 7 feed
			// exploit, vulnerability, smart, custom, policy and info. Every local here starts at
			// zero and is overwritten below.
			long exploitCriticalPrevent = 0;
			long exploitCriticalDetect = 0;
			long exploitHighPrevent = 0;
			long exploitHighDetect = 0;
			long exploitMediumPrevent = 0;
			long exploitMediumDetect = 0;
			long exploitLowPrevent = 0;
			long exploitLowDetect = 0;
			// Each category has four prevent and four detect counts, their two totals and a
			// combined figure.
			long exploitPreventTotal = 0;
			long exploitDetectTotal = 0;
			long exploitPreventAndDetect = 0;
			long vulnerabilityCriticalPrevent = 0;
			long vulnerabilityCriticalDetect = 0;
			long vulnerabilityHighPrevent = 0;
			long vulnerabilityHighDetect = 0;
			long vulnerabilityMediumPrevent = 0;
			long vulnerabilityMediumDetect = 0;
			long vulnerabilityLowPrevent = 0;
			long vulnerabilityLowDetect = 0;
			long vulnerabilityPreventTotal = 0;
			long vulnerabilityDetectTotal = 0;
			long vulnerabilityPreventAndDetect = 0;
			long smartCriticalPrevent = 0;
			long smartCriticalDetect = 0;
			long smartHighPrevent = 0;
			long smartHighDetect = 0;
			long smartMediumPrevent = 0;
			long smartMediumDetect = 0;
			long smartLowPrevent = 0;
			long smartLowDetect = 0;
			long smartPreventTotal = 0;
			long smartDetectTotal = 0;
			long smartPreventAndDetect = 0;
			long customCriticalPrevent = 0;
			long customCriticalDetect = 0;
			long customHighPrevent = 0;
			long customHighDetect = 0;
			long customMediumPrevent = 0;
			long customMediumDetect = 0;
			long customLowPrevent = 0;
			long customLowDetect = 0;
			long customPreventTotal = 0;
			long customDetectTotal = 0;
			long customPreventAndDetect = 0;
			long policyCriticalPrevent = 0;
			long policyCriticalDetect = 0;
			long policyHighPrevent = 0;
			long policyHighDetect = 0;
			long policyMediumPrevent = 0;
			long policyMediumDetect = 0;
			long policyLowPrevent = 0;
			long policyLowDetect = 0;
			long policyPreventTotal = 0;
			long policyDetectTotal = 0;
			long policyPreventAndDetect = 0;
			long infoCriticalPrevent = 0;
			long infoCriticalDetect = 0;
			long infoHighPrevent = 0;
			long infoHighDetect = 0;
			long infoMediumPrevent = 0;
			long infoMediumDetect = 0;
			long infoLowPrevent = 0;
			long infoLowDetect = 0;
			long infoPreventTotal = 0;
			long infoDetectTotal = 0;
			long infoPreventAndDetect = 0;
			// Static-code counts come from separate queries that take no payload filter.
			long payloadStaticCodePrevent = 0;
			long payloadStaticCodeDetect = 0;
			long payloadStaticCodeTotal = 0;
			
			// Ratio strings for each category, filled after all sums are known.
			String exploitRatio = "";
			String vulnerabilityRatio= "";
			String smartRatio= "";
			String customRatio= "";
			String policyRatio= "";
			String infoRatio= "";
			String payloadStaticCodeRatio = "";
			
			// The filter starts at category 4, severity 4; each prevent/detect pair is read before
			// the severity is changed.
			exploitCriticalPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			exploitCriticalDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// setSeverity changes the shared filter itself, so moving a query past this line would
			// count it under the wrong severity.
			payloadFilter.setSeverity(3);
			exploitHighPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			exploitHighDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// Severity is stepped down from 3 to 2 for the Medium pair.
			payloadFilter.setSeverity(2);
			exploitMediumPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			exploitMediumDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// Last step is severity 1 for the Low pair; after it the filter is left at 1.
			payloadFilter.setSeverity(1);
			exploitLowPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			exploitLowDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// e.g. 5 + 3 + 2 + 0 = 10 exploits prevented.
			exploitPreventTotal = exploitCriticalPrevent + exploitHighPrevent + exploitMediumPrevent + exploitLowPrevent;
			exploitDetectTotal = exploitCriticalDetect + exploitHighDetect + exploitMediumDetect + exploitLowDetect;
			// Combined exploit figure, e.g. 10 prevented + 6 detected = 16, used as the ratio
			// denominator.
			exploitPreventAndDetect = exploitPreventTotal + exploitDetectTotal;
			// A new filter is needed here because the old one was left at severity 1; the
			// constructor resets severity to 4 for category 3.
			payloadFilter = new PayloadOptionsFilter(3, 4);
			vulnerabilityCriticalPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			vulnerabilityCriticalDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(3);
			vulnerabilityHighPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			vulnerabilityHighDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(2);
			vulnerabilityMediumPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			vulnerabilityMediumDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(1);
			vulnerabilityLowPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			vulnerabilityLowDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// Same summing as for exploits, over the four vulnerability severities.
			vulnerabilityPreventTotal = vulnerabilityCriticalPrevent + vulnerabilityHighPrevent
			        + vulnerabilityMediumPrevent + vulnerabilityLowPrevent;
			vulnerabilityDetectTotal = vulnerabilityCriticalDetect + vulnerabilityHighDetect + vulnerabilityMediumDetect
			        + vulnerabilityLowDetect;
			vulnerabilityPreventAndDetect = vulnerabilityPreventTotal + vulnerabilityDetectTotal;
			// Fresh filter for category 2 at severity 4, for the same reason as before.
			payloadFilter = new PayloadOptionsFilter(2, 4);
			
			smartCriticalPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			smartCriticalDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(3);
			smartHighPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			smartHighDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(2);
			smartMediumPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			smartMediumDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(1);
			smartLowPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			smartLowDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// Smart prevented and detected totals, then their sum.
			smartPreventTotal = smartCriticalPrevent + smartHighPrevent + smartMediumPrevent + smartLowPrevent;
			smartDetectTotal = smartCriticalDetect + smartHighDetect + smartMediumDetect + smartLowDetect;
			smartPreventAndDetect = smartPreventTotal + smartDetectTotal;
			// Category 1 with severity reset to 4.
			payloadFilter = new PayloadOptionsFilter(1, 4);
			customCriticalPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			customCriticalDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(3);
			customHighPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			customHighDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(2);
			customMediumPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			customMediumDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(1);
			customLowPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			customLowDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// Custom totals follow the same pattern.
			customPreventTotal = customCriticalPrevent + customHighPrevent + customMediumPrevent + customLowPrevent;
			customDetectTotal = customCriticalDetect + customHighDetect + customMediumDetect + customLowDetect;
			customPreventAndDetect = customPreventTotal + customDetectTotal;
					
			// Category 6 at severity 4; the category numbers are not in ascending order, so the
			// names above are the guide.
			payloadFilter = new PayloadOptionsFilter(6, 4);
			policyCriticalPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			policyCriticalDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(3);
			policyHighPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			policyHighDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(2);
			policyMediumPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			policyMediumDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(1);
			policyLowPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			policyLowDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			policyPreventTotal = policyCriticalPrevent + policyHighPrevent + policyMediumPrevent + policyLowPrevent;
			policyDetectTotal = policyCriticalDetect + policyHighDetect + policyMediumDetect + policyLowDetect;
			policyPreventAndDetect = policyPreventTotal + policyDetectTotal;
		
			// Category 7 at severity 4, for the info counts.
			payloadFilter = new PayloadOptionsFilter(7, 4);
			infoCriticalPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			infoCriticalDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(3);
			infoHighPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			infoHighDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(2);
			infoMediumPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			infoMediumDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			payloadFilter.setSeverity(1);
			infoLowPrevent = NetworkCounterUtilities.getCounterPayloadPreventedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			infoLowDetect = NetworkCounterUtilities.getCounterPayloadDetectedSum( timeFilter, hostFilter, tagFilter, payloadFilter, connection);
			// Info totals, summed like the other categories.
			infoPreventTotal = infoCriticalPrevent + infoHighPrevent + infoMediumPrevent + infoLowPrevent;
			infoDetectTotal = infoCriticalDetect + infoHighDetect + infoMediumDetect + infoLowDetect;
			infoPreventAndDetect = infoPreventTotal + infoDetectTotal;
			// Payload static code analysis
			payloadFilter = new PayloadOptionsFilter();
			// Static-code prevented and detected sums use only the time, host and tag filters.
			payloadStaticCodePrevent = NetworkCounterUtilities.getCounterPayloadPreventedStaticCodeSum( timeFilter, hostFilter, tagFilter, connection);
			payloadStaticCodeDetect = NetworkCounterUtilities.getCounterPayloadDetectedStaticCodeSum( timeFilter, hostFilter, tagFilter, connection);
			
			// e.g. 7 prevented + 3 detected = 10.
			payloadStaticCodeTotal = payloadStaticCodePrevent + payloadStaticCodeDetect;
			
			//Prevent/Detect % total prevent and detect
			exploitRatio = report.getLocalizedString(exploitPreventTotal) + " / "
			        + report.getLocalizedString(exploitPreventAndDetect) + " "
			        + ReportUtilities.calculatePercentOfTotalString( exploitPreventTotal,  exploitPreventAndDetect,  locale);
	
			// Same "prevent / prevent+detect percentage" format as the firewall ratio.
			vulnerabilityRatio = report.getLocalizedString(vulnerabilityPreventTotal) + " / "
			        + report.getLocalizedString(vulnerabilityPreventAndDetect) + " "
			        + ReportUtilities.calculatePercentOfTotalString( vulnerabilityPreventTotal,  vulnerabilityPreventAndDetect,  locale);
	
			smartRatio = report.getLocalizedString(smartPreventTotal) + " / "
			        + report.getLocalizedString(smartPreventAndDetect) + " "
			        + ReportUtilities.calculatePercentOfTotalString( smartPreventTotal,  smartPreventAndDetect, locale);
	
			customRatio = report.getLocalizedString(customPreventTotal) + " / "
			        + report.getLocalizedString(customPreventAndDetect) + " "
			        + ReportUtilities.calculatePercentOfTotalString( customPreventTotal,  customPreventAndDetect, locale);
			
			policyRatio = report.getLocalizedString(policyPreventTotal) + " / "
			        + report.getLocalizedString(policyPreventAndDetect) + " "
			        + ReportUtilities.calculatePercentOfTotalString( policyPreventTotal,  policyPreventAndDetect, locale);
					
			infoRatio = report.getLocalizedString(infoPreventTotal) + " / "
			        + report.getLocalizedString(infoPreventAndDetect)+ " "
			        + ReportUtilities.calculatePercentOfTotalString( infoPreventTotal, infoPreventAndDetect, locale);
					
			// Uses the static-code total as denominator; with 7 and 10 the text starts "7 / 10 ".
			payloadStaticCodeRatio = report.getLocalizedString(payloadStaticCodePrevent) + " / "
			        + report.getLocalizedString(payloadStaticCodeTotal) + " "
			        + ReportUtilities.calculatePercentOfTotalString( payloadStaticCodePrevent, payloadStaticCodeTotal, locale);
			
			// Each count is stored as localized text under a key matching its local name.
			parameters.put("exploitCriticalPrevent", report.getLocalizedString(exploitCriticalPrevent));
			parameters.put("exploitCriticalDetect", report.getLocalizedString(exploitCriticalDetect));
			parameters.put("exploitHighPrevent", report.getLocalizedString(exploitHighPrevent));
			parameters.put("exploitHighDetect", report.getLocalizedString(exploitHighDetect));
			parameters.put("exploitMediumPrevent", report.getLocalizedString(exploitMediumPrevent));
			parameters.put("exploitMediumDetect", report.getLocalizedString(exploitMediumDetect));
			parameters.put("exploitLowPrevent", report.getLocalizedString(exploitLowPrevent));
			parameters.put("exploitLowDetect", report.getLocalizedString(exploitLowDetect));
			parameters.put("exploitPreventTotal", report.getLocalizedString(exploitPreventTotal));
			parameters.put("exploitDetectTotal", report.getLocalizedString(exploitDetectTotal));
			parameters.put("exploitPreventAndDetect", report.getLocalizedString(exploitPreventAndDetect));
			// Ratio string is stored as built, with no further formatting.
			parameters.put("exploitRatio", exploitRatio);
	
			// Vulnerability entries follow the same key scheme.
			parameters.put("vulnerabilityCriticalPrevent", report.getLocalizedString(vulnerabilityCriticalPrevent));
			parameters.put("vulnerabilityCriticalDetect", report.getLocalizedString(vulnerabilityCriticalDetect));
			parameters.put("vulnerabilityHighPrevent", report.getLocalizedString(vulnerabilityHighPrevent));
			parameters.put("vulnerabilityHighDetect", report.getLocalizedString(vulnerabilityHighDetect));
			parameters.put("vulnerabilityMediumPrevent", report.getLocalizedString(vulnerabilityMediumPrevent));
			parameters.put("vulnerabilityMediumDetect", report.getLocalizedString(vulnerabilityMediumDetect));
			parameters.put("vulnerabilityLowPrevent", report.getLocalizedString(vulnerabilityLowPrevent));
			parameters.put("vulnerabilityLowDetect", report.getLocalizedString(vulnerabilityLowDetect));
			parameters.put("vulnerabilityPreventTotal", report.getLocalizedString(vulnerabilityPreventTotal));
			parameters.put("vulnerabilityDetectTotal", report.getLocalizedString(vulnerabilityDetectTotal));
			parameters.put("vulnerabilityPreventAndDetect", report.getLocalizedString(vulnerabilityPreventAndDetect));
			parameters.put("vulnerabilityRatio", vulnerabilityRatio);
			
			
			// Smart entries, same scheme.
			parameters.put("smartCriticalPrevent", report.getLocalizedString(smartCriticalPrevent));
			parameters.put("smartCriticalDetect", report.getLocalizedString(smartCriticalDetect));
			parameters.put("smartHighPrevent", report.getLocalizedString(smartHighPrevent));
			parameters.put("smartHighDetect", report.getLocalizedString(smartHighDetect));
			parameters.put("smartMediumPrevent", report.getLocalizedString(smartMediumPrevent));
			parameters.put("smartMediumDetect", report.getLocalizedString(smartMediumDetect));
			parameters.put("smartLowPrevent", report.getLocalizedString(smartLowPrevent));
			parameters.put("smartLowDetect", report.getLocalizedString(smartLowDetect));
			parameters.put("smartPreventTotal", report.getLocalizedString(smartPreventTotal));
			parameters.put("smartDetectTotal", report.getLocalizedString(smartDetectTotal));
			parameters.put("smartPreventAndDetect", report.getLocalizedString(smartPreventAndDetect));
			parameters.put("smartRatio", smartRatio);
	
			// Custom entries, same scheme.
			parameters.put("customCriticalPrevent", report.getLocalizedString(customCriticalPrevent));
			parameters.put("customCriticalDetect", report.getLocalizedString(customCriticalDetect));
			parameters.put("customHighPrevent", report.getLocalizedString(customHighPrevent));
			parameters.put("customHighDetect", report.getLocalizedString(customHighDetect));
			parameters.put("customMediumPrevent", report.getLocalizedString(customMediumPrevent));
			parameters.put("customMediumDetect", report.getLocalizedString(customMediumDetect));
			parameters.put("customLowPrevent", report.getLocalizedString(customLowPrevent));
			parameters.put("customLowDetect", report.getLocalizedString(customLowDetect));
			parameters.put("customPreventTotal", report.getLocalizedString(customPreventTotal));
			parameters.put("customDetectTotal", report.getLocalizedString(customDetectTotal));
			parameters.put("customPreventAndDetect", report.getLocalizedString(customPreventAndDetect));
			parameters.put("customRatio", customRatio);
			
			// Policy entries, same scheme.
			parameters.put("policyCriticalPrevent", report.getLocalizedString(policyCriticalPrevent));
			parameters.put("policyCriticalDetect", report.getLocalizedString(policyCriticalDetect));
			parameters.put("policyHighPrevent", report.getLocalizedString(policyHighPrevent));
			parameters.put("policyHighDetect", report.getLocalizedString(policyHighDetect));
			parameters.put("policyMediumPrevent", report.getLocalizedString(policyMediumPrevent));
			parameters.put("policyMediumDetect", report.getLocalizedString(policyMediumDetect));
			parameters.put("policyLowPrevent", report.getLocalizedString(policyLowPrevent));
			parameters.put("policyLowDetect", report.getLocalizedString(policyLowDetect));
			parameters.put("policyPreventTotal", report.getLocalizedString(policyPreventTotal));
			parameters.put("policyDetectTotal", report.getLocalizedString(policyDetectTotal));
			parameters.put("policyPreventAndDetect", report.getLocalizedString(policyPreventAndDetect));
			parameters.put("policyRatio", policyRatio);
			
			// Info entries, same scheme.
			parameters.put("infoCriticalPrevent", report.getLocalizedString(infoCriticalPrevent));
			parameters.put("infoCriticalDetect", report.getLocalizedString(infoCriticalDetect));
			parameters.put("infoHighPrevent", report.getLocalizedString(infoHighPrevent));
			parameters.put("infoHighDetect", report.getLocalizedString(infoHighDetect));
			parameters.put("infoMediumPrevent", report.getLocalizedString(infoMediumPrevent));
			parameters.put("infoMediumDetect", report.getLocalizedString(infoMediumDetect));
			parameters.put("infoLowPrevent", report.getLocalizedString(infoLowPrevent));
			parameters.put("infoLowDetect", report.getLocalizedString(infoLowDetect));
			parameters.put("infoPreventTotal", report.getLocalizedString(infoPreventTotal));
			parameters.put("infoDetectTotal", report.getLocalizedString(infoDetectTotal));
			parameters.put("infoPreventAndDetect", report.getLocalizedString(infoPreventAndDetect));
			parameters.put("infoRatio", infoRatio);
			
			// Static-code entries, including the combined total.
			parameters.put("payloadStaticCodePrevent", report.getLocalizedString(payloadStaticCodePrevent));
			parameters.put("payloadStaticCodeDetect", report.getLocalizedString(payloadStaticCodeDetect));
			parameters.put("payloadStaticCodeTotal", report.getLocalizedString(payloadStaticCodeTotal));
			parameters.put("payloadStaticCodeRatio", payloadStaticCodeRatio);
			
			// **** get top 5 data ***** //
			List<CounterForReport> top5Exploits = new ArrayList<CounterForReport>();
			// Each top list below rechecks DPI visibility with the same arguments as isDPIVisible
			// and stays empty if the check fails.
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Built with only the category argument, unlike the severity filters above, and
				// with null as the last argument.
				top5Exploits = ReportUtilities.convertCountersToCounterForReports(
		                NetworkCounterUtilities.getCounterPayloadFilter2sPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(4), locale, connection, null));
	
			}
	
			List<CounterForReport> top5Vulnerabilities = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 3 list, with the same limit of 5.
				top5Vulnerabilities =  ReportUtilities.convertCountersToCounterForReports(
		                NetworkCounterUtilities.getCounterPayloadFilter2sPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(3), locale, connection, null));
			}
	
			List<CounterForReport> top5Smarts = new ArrayList<CounterForReport>();

			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 2 list.
				top5Smarts =  ReportUtilities.convertCountersToCounterForReports(
		                NetworkCounterUtilities.getCounterPayloadFilter2sPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(2), locale, connection, null));
			}
			List<CounterForReport> top5Customs = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 1 list.
				top5Customs = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterPayloadFilter2sPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(1), locale, connection, null)); 
			}
			
			List<CounterForReport> top5Policies = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 6 list.
				top5Policies = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterPayloadFilter2sPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(6), locale, connection, null));
			}
			
			List<CounterForReport> top5Infos = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 7 list.
				top5Infos = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterPayloadFilter2sPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
								new PayloadOptionsFilter(7), locale, connection, null));
			}
	
			List<CounterForReport> top5PayloadStaticCodes = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Static-code ranking has its own query and takes no payload filter.
				top5PayloadStaticCodes =ReportUtilities.convertCountersToCounterForReports(NetworkCounterUtilities.getCounterPayloadStaticCodesPreventedAndDetected(
			                timeFilter, hostFilter, tagFilter, utilLimitFilter, locale, connection));
			}
	
			// All seven rule lists are stored after they are built.
			parameters.put("top5Exploits", top5Exploits);
			parameters.put("top5Vulnerabilities", top5Vulnerabilities);
			parameters.put("top5Smarts", top5Smarts);
			parameters.put("top5Customs", top5Customs);
			parameters.put("top5Policies", top5Policies);
			parameters.put("top5Infos", top5Infos);
			parameters.put("top5PayloadStaticCodes", top5PayloadStaticCodes);
	
			List<CounterForReport> top5ExploitHosts = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Host rankings use the same category filters as the rule lists but a host-level
				// query.
				top5ExploitHosts = ReportUtilities.convertCountersToCounterForReports(
			                NetworkCounterUtilities.getCounterHostsPayloadPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
			                        new PayloadOptionsFilter(4), locale, connection));
			}
			
			List<CounterForReport> top5VulnerabilityHosts = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 3 host list.
				top5VulnerabilityHosts = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterHostsPayloadPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(3), locale, connection));
			}
			
			List<CounterForReport> top5SmartHosts = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 2 host list.
				top5SmartHosts = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterHostsPayloadPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(2), locale, connection));
			}
			
			List<CounterForReport> top5CustomHosts = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 1 host list.
				top5CustomHosts = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterHostsPayloadPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(1), locale, connection));
			}
			
			List<CounterForReport> top5PolicyHosts = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 6 host list.
				top5PolicyHosts = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterHostsPayloadPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
		                        new PayloadOptionsFilter(6), locale, connection));
			}
			
			List<CounterForReport> top5InfoHosts = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Category 7 host list.
				top5InfoHosts = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterHostsPayloadPreventedAndDetected(timeFilter, hostFilter, tagFilter, utilLimitFilter,
								new PayloadOptionsFilter(7), locale, connection));
			}
	
			List<CounterForReport> top5PayloadStaticCodeHosts = new ArrayList<CounterForReport>();
			if (ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())){
				// Static-code host ranking, with no payload filter.
				top5PayloadStaticCodeHosts = ReportUtilities.convertCountersToCounterForReports(
						NetworkCounterUtilities.getCounterHostsPayloadStaticCodePreventedAndDetected(timeFilter, hostFilter, tagFilter,
		                utilLimitFilter, locale, connection));
			}

			// Host lists are stored next. After this, "isDPIVisible" is written again from a fresh
			// check, replacing the flag stored at the top of the method.
			parameters.put("top5ExploitHosts", top5ExploitHosts);
			parameters.put("top5VulnerabilityHosts", top5VulnerabilityHosts);
			parameters.put("top5SmartHosts", top5SmartHosts);
			parameters.put("top5CustomHosts", top5CustomHosts);
			parameters.put("top5PolicyHosts", top5PolicyHosts);
			parameters.put("top5InfoHosts", top5InfoHosts);
			parameters.put("top5PayloadStaticCodeHosts", top5PayloadStaticCodeHosts);
			
			//visibility flag of the DPI module
			parameters.put("isDPIVisible", new Boolean(ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModules, connection.getContext())));

		}

		// Keys present depend on the flags: firewall keys only when isFWVisible was true, DPI keys
		// only when isDPIVisible was true.
		return parameters;
	}
}
