/*
 * Builds the template parameters for a recommendation report on log inspection rules. The report
 * shows which rules the recommendation scan proposes for each selected host and whether that host
 * already has them. A first pass collects each host's recommended rules and drops those whose
 * recommendations mode is off, after any host or security profile override is applied. A second
 * pass gathers the rules assigned directly and through the profile chain, counts the matches, and
 * counts how many hosts recommend each rule. A final query loads the rule names to build sorted
 * counters and a per-host table of rule name to assigned flag. One Criteria object is shared and
 * cleared before each query.
 */
package com.pelsavio.ds.loginspection.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectCache;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.util.CounterLogInspectionRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The class has no fields, so every call to getReportData builds its maps from scratch.
 */
public class LogInspectionRecommendationReportDataProvider extends AbstractReportDataProvider {

	/**
	 * Registers the provider under the key "RecommendationReport", and createReportDataProvider
	 * hands out a new instance on each call.
	 */
	public static class LogInspectionRecommendationReportDataProviderFactory extends AbstractReportDataProvider.AbstractReportDataProviderFactory {
		public LogInspectionRecommendationReportDataProviderFactory() {
			super("RecommendationReport");
		}

		@Override
		public LogInspectionRecommendationReportDataProvider createReportDataProvider() {
			return new LogInspectionRecommendationReportDataProvider();
		}
	}

	/**
	 * Returns the report parameters. When log inspection is hidden, the map holds only the
	 * visibility flag; otherwise it holds the counters, totals and per-host maps stored at the
	 * end.
	 */
	public Map<String, Object> getReportData(Report report) throws Exception {
		Criteria criteria = new Criteria();
		// Sums the recommended rule count over all hosts, so a rule recommended on three hosts
		// adds three.
		int nRecommendedLI = 0;
		// Counts recommended rules that are also assigned, summed across all hosts.
		int numAssignedRecLogInspectionRules = 0;
		Map<String, Object> parameters = new HashMap<String, Object>();
		List<Host> hostsWithRecommendations = new ArrayList<Host>();
		HashMap<Integer, LogInspectionRule> logInspectionRuleMap = new HashMap<Integer, LogInspectionRule>();
		// Maps a host ID to every rule ID assigned to that host directly or through its security
		// profile inheritance chain.
		HashMap<Integer, Set<Integer>> hostToAssignedLogInspectionRules = new HashMap<Integer, Set<Integer>>();
		// Maps a host ID to the rule IDs still recommended after overrides. It is filled in the
		// first pass and read by the later two.
		HashMap<Integer, Set<Integer>> hostToRecommendedLogInspectionRules = new HashMap<Integer, Set<Integer>>();
		// Maps a rule ID to the number of hosts recommending it, and this number becomes the
		// counter value.
		HashMap<Integer, Integer> recommendedLogInspectionRuleCount = new HashMap<Integer, Integer>();
		List<CounterLogInspectionRule> counterLogInspectionRules = new ArrayList<CounterLogInspectionRule>();


		// Visibility depends on licensing and on the user's choice to hide unlicensed modules. The
		// flag is stored first so the template can test it even after the early return.
		boolean isLogInspectionVisible = ManagerGlobals.isVisible(LogInspectionPluginConstants.LI,report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext()) ;
		parameters.put("isLogInspectionVisible", new Boolean(isLogInspectionVisible));
		if(!isLogInspectionVisible) {
			return parameters;
		}

		List<Host> selectedHosts;

		criteria.clear();
		// host filter type 0: use the report's host list directly
		if (report.getHostFilter().getType() == 0) {
			selectedHosts = report.getHosts();
		} else {
			// Any other filter type narrows the hosts table by the filter, the host groups and the
			// security profiles, and the select leaves out hidden hosts.
			report.getHostFilter().appendToCriteria(criteria, "hosts", "HostID", report.getHostGroups(), report.getSecurityProfiles());
			selectedHosts = HostPeer.doSelectNoHidden(criteria, report.getConnection());
		}

		// Masked index data is fetched once, with no host given, and reused for every host's
		// recommendation lookup.
		HostRecoMemQuery.MaskedIndexInfos maskedIndexInfos = HostRecoMemQuery.getMaskedIndexInfos(null, report.getConnection());

		for (final Host host : selectedHosts) {
			Integer hostID = host.getHostID();
			Integer securityProfileID = host.getSecurityProfileID();

			criteria.clear();
			Collection<HostRecoMemQuery.Recommendation> hostRecommendations = HostRecoMemQuery.getRecommendations(host.getHostID(), maskedIndexInfos, report.getConnection());
			// Hosts with no recommendations at all are left out of everything that follows. A host
			// whose recommendations are all of other element types still gets an empty set below
			// and stays in the report.
			if (hostRecommendations.size() != 0) {
				hostsWithRecommendations.add(host);

				// Putting hostlevel/spl level LogInspectionRuleOverrides in a HashMap to setRecommendationsMode
				HashMap<Integer, LogInspectionRuleOverride> logInspectionRuleOverrideMap = new HashMap<Integer, LogInspectionRuleOverride>();
				criteria.clear();
				// Overrides match on the host ID or on the host's profile ID. A host with no
				// profile reads only its own overrides.
				criteria.where(LogInspectionRuleOverride.TABLE_NAME, "HostID", Where.EQUAL, Types.INTEGER, hostID);
				if (securityProfileID != null) {
					criteria.where(Where.Connector.OR, new Where(LogInspectionRuleOverride.TABLE_NAME, "SecurityProfileID", Where.EQUAL, Types.INTEGER, securityProfileID));
				}
				List<LogInspectionRuleOverride> logInspectionRuleOverrides = LogInspectionRuleOverridePeer.doSelect(criteria, report.getConnection());
				for (LogInspectionRuleOverride logInspectionRuleOverride : logInspectionRuleOverrides) {
					// The map is keyed by rule ID, so when a host override and a profile override
					// exist for the same rule, whichever the query returns later replaces the
					// other.
					logInspectionRuleOverrideMap.put(logInspectionRuleOverride.getLogInspectionRuleID(), logInspectionRuleOverride);
				}

				hostToRecommendedLogInspectionRules.put(hostID, new HashSet<Integer>());
				for (HostRecoMemQuery.Recommendation hostRecommendation : hostRecommendations) {
					// Recommendations for element types other than log inspection rules are
					// ignored.
					if (hostRecommendation.getElementType().equals(LogInspectionPluginConstants.LOGINSPECTIONRULE)) {
                        LogInspectionRule lir = PersistentObjectCache.getObject(LogInspectionRule.class, hostRecommendation.getAssignObjectID(), report.getConnection());
						LogInspectionRuleOverride liro = logInspectionRuleOverrideMap.get(lir.getLogInspectionRuleID());
						boolean recommendationsOff;
						// An override whose mode is null falls back to the rule's own mode.
						if (liro != null && liro.getRecommendationsMode() != null) {
							int originalMode = lir.getRecommendationsMode();
							// The override mode is set on the cached rule only long enough to ask
							// isRecommendationsOff. The original mode is then restored, so later
							// readers of the object taken from PersistentObjectCache see its own
							// mode unchanged.
							lir.setRecommendationsMode(liro.getRecommendationsMode().intValue());
							recommendationsOff = lir.isRecommendationsOff();
							lir.setRecommendationsMode(originalMode);
						} else {
							recommendationsOff = lir.isRecommendationsOff();
						}
						Set<Integer> recommendedLogInspectionRules = hostToRecommendedLogInspectionRules.get(hostID);
						// Rules whose effective mode is off are left out, so they count neither as
						// recommended nor as assigned and recommended.
						if (!recommendationsOff) {
							recommendedLogInspectionRules.add(hostRecommendation.getAssignObjectID());
						}
					}
				}
			}
		}

		// Finding out those assigned recommended log inspection rules count for each Host and Log Inspection Rule appearing in these Hosts

		Map<Integer, Integer> hostNumAssignedRecLogInspectionRulesMap = new HashMap<Integer, Integer>();
		Map<Integer, Integer> recommendedLogInspectionRulesMap = new HashMap<Integer, Integer>();
		for (Host host : hostsWithRecommendations) {
            int hostNumAssignedRecLogInspectionRules = 0;
			Integer hostID = host.getHostID();
			Set<Integer> assignedLogInspectionRuleIds = new HashSet<Integer>();
			Set<Integer> recommendedLogInspectionRules = new HashSet<Integer>();
			recommendedLogInspectionRules = HostRecoMemQuery.getHostObjIDsForHost(hostID, LogInspectionPluginConstants.LOGINSPECTIONRULE, report.getConnection());
			recommendedLogInspectionRules = hostToRecommendedLogInspectionRules.get(hostID);
			hostToRecommendedLogInspectionRules.put(hostID, recommendedLogInspectionRules);
			// The total uses the override-filtered set built in the first pass.
			nRecommendedLI += recommendedLogInspectionRules.size();
			criteria.clear();
			// Direct host assignments come from the hostloginspectionrules table.
			criteria.where("hostloginspectionrules", "HostID", Where.EQUAL, Types.INTEGER, hostID);
			List<HostLogInspectionRule> hostLogInspectionRules = HostLogInspectionRulePeer.doSelect(criteria, report.getConnection());
			for (HostLogInspectionRule hostLogInspectionRule : hostLogInspectionRules) {
				assignedLogInspectionRuleIds.add(hostLogInspectionRule.getLogInspectionRuleID());
			}

			hostLogInspectionRules.clear();
			if (host.getSecurityProfileID() != null) {
				// Rules assigned to any profile in the host's inheritance chain count as assigned.
				// The set absorbs rules that appear on both the host and a profile.
				LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), report.getConnection());

				criteria.clear();
				criteria.where(SecurityProfileLogInspectionRule.TABLE_NAME, "SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray());
				List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = SecurityProfileLogInspectionRulePeer.doSelect(criteria, report.getConnection());
				for (SecurityProfileLogInspectionRule securityProfileLogInspectionRule : securityProfileLogInspectionRules) {
					assignedLogInspectionRuleIds.add(securityProfileLogInspectionRule.getLogInspectionRuleID());
				}
			}

			hostToAssignedLogInspectionRules.put(hostID, assignedLogInspectionRuleIds);
			// Example: host A recommends rules 7 and 9 and has only 7 assigned. The overall total
			// gains one match, the counts for rules 7 and 9 each rise by one, and A's entries
			// become 1 assigned and 2 recommended.
			for (Integer logInspectionID : recommendedLogInspectionRules) {
				if (assignedLogInspectionRuleIds.contains(logInspectionID)) {
					numAssignedRecLogInspectionRules++;
					hostNumAssignedRecLogInspectionRules++;
				}
				Integer count = recommendedLogInspectionRuleCount.get(logInspectionID);
				if (count == null) {
					recommendedLogInspectionRuleCount.put(logInspectionID, new Integer(1));
				} else {
					recommendedLogInspectionRuleCount.put(logInspectionID, new Integer(count.intValue() + 1));
				}
			}
			hostNumAssignedRecLogInspectionRulesMap.put(host.getHostID(), new Integer(hostNumAssignedRecLogInspectionRules));
			recommendedLogInspectionRulesMap.put(host.getHostID(), new Integer(recommendedLogInspectionRules.size()));
		}

		criteria.clear();
		// The IN list holds every rule recommended on at least one host. Only the ID and Name
		// properties are populated, so these rule objects carry no other data.
		criteria.where("loginspectionrules", "LogInspectionRuleID", Where.Operator.IN, Types.INTEGER, recommendedLogInspectionRuleCount.keySet().toArray());
		criteria.addPropertyToPopulate("LogInspectionRuleID");
		criteria.addPropertyToPopulate("Name");
		List<LogInspectionRule> logInspectionRuleList = LogInspectionRulePeer.doSelect(criteria, report.getConnection());
		for (LogInspectionRule logInspectionRule : logInspectionRuleList) {
			// The counter value is the host count from the second pass, for example 2 for a rule
			// recommended on two hosts.
			long numberOfRecommendations = recommendedLogInspectionRuleCount.get(logInspectionRule.getLogInspectionRuleID()).longValue();
			CounterLogInspectionRule counter = new CounterLogInspectionRule(logInspectionRule.getName(), numberOfRecommendations, logInspectionRule.getLogInspectionRuleID(), report.getLocale());
			counterLogInspectionRules.add(counter);
			logInspectionRuleMap.put(logInspectionRule.getLogInspectionRuleID(), logInspectionRule);
		}

		CounterUtilities.sortAndSummarizeCounters(counterLogInspectionRules);
		logInspectionRuleList.clear();
		// The TreeMaps keep hosts in ascending ID order and each host's rules in name order. Each
		// value is true when that recommended rule is also assigned to the host.
		Map<Integer, Map<String, Boolean>> logInspectionRuleBeanMapMap = new TreeMap<Integer, Map<String, Boolean>>();
		
		for (Host host : hostsWithRecommendations) {
			Map<String, Boolean> logInspectionRuleBeanMap;
			Integer hostID = host.getHostID();
			logInspectionRuleBeanMap = new TreeMap<String, Boolean>();
			for (Integer logInspectionRuleID : hostToRecommendedLogInspectionRules.get(hostID)) {
				LogInspectionRule logInspectionRule = logInspectionRuleMap.get(logInspectionRuleID);
				logInspectionRuleBeanMap.put(logInspectionRule.getName(), new Boolean(hostToAssignedLogInspectionRules.get(hostID).contains(logInspectionRuleID)));
			}
			logInspectionRuleBeanMapMap.put(hostID, logInspectionRuleBeanMap);
		}

		hostsWithRecommendations.clear();
		// The keys below are the names the report template reads.
		parameters.put("logInspectionRules", counterLogInspectionRules);
		parameters.put("logInspectionRuleIconPath", ReportUtilities.mapReportIconAssetPathToPath(LogInspectionPluginConstants.FEATURE_ICON_LI));
		parameters.put("nRecommendedLI", new Integer(nRecommendedLI));
		parameters.put("numAssignedRecLogInspectionRules", new Integer(numAssignedRecLogInspectionRules));
		parameters.put("hostNumAssignedRecLogInspectionRulesMap", hostNumAssignedRecLogInspectionRulesMap);
		parameters.put("recommendedLogInspectionRulesMap", recommendedLogInspectionRulesMap);
		parameters.put("logInspectionRuleBeanMapMap", logInspectionRuleBeanMapMap);
		return parameters;
	}
}
