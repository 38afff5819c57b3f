/*
 * Builds the recommendation summary report as bytes. It merges the data maps from every registered
 * "RecommendationReport" data provider and keeps only the selected hosts that have at least one
 * recommendation. For those hosts it totals recommended and assigned counts per security profile
 * and per module. Three visibility flags from the provider data decide which module blocks are
 * read, counted and shown: application types with IPS filters, integrity rules, and log inspection
 * rules. generateReport groups per-host beans under a profile key and turns them into sorted
 * profile beans. It then fills the template parameters, publishes a timing telemetry event and
 * renders the template, while incrementProfileCount and CounterBean hold the shared counting and
 * percentage steps.
 */
package com.pelsavio.ds.reports.recommendationsummary;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportData;
import com.dranotix.manager.core.reports.ReportDataSource;
import com.dranotix.manager.core.reports.ReportManager;
import com.dranotix.manager.core.reports.ReportTemplate;
import com.dranotix.manager.core.util.Counter;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.manager.core.telemetry.RecommendationReportTelemetryEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class RecommendationSummaryReport extends Report{

	protected byte[] generateReport() throws Exception 
	{
		// Start of the whole run. The duration is taken before the template renders, so the value
		// sent to telemetry and logged leaves out rendering time.
		long startTime = System.currentTimeMillis();
		// Localized text that serves both as the map key for hosts with no security profile and as
		// that group's display name. incrementProfileCount reads the same resource, so both derive
		// the same key.
		String NoProfileAssigned = reportResourceManager.getString("recommendationSummaryReport.noProfile");
		Criteria criteria = new Criteria();
		Map<String, Object> parameters = new HashMap<String, Object>();
		ArrayList<Host> hostsWithRecommendations = new ArrayList<Host>();
		HashMap<String, Integer> profileAssignedRecs = new HashMap<String, Integer>();
		HashMap<String, Integer> profileTotalRecs = new HashMap<String, Integer>();
		List<CounterBean> summaryCounterList = new ArrayList<CounterBean>();

		// Each module's flag starts FALSE and its counts at 0. A module whose provider sends no
		// flag adds nothing to the totals and no summary row, and its maps stay null, which the
		// per-host lookups check before use.
		Boolean isDPIVisible = Boolean.FALSE;
		int nRecommendedAppType = 0;
		int nRecommendedIPSFilter = 0;
		int numAssignedRecAppTypes = 0;
		int numAssignedRecIPSFilters = 0;
		Map<Integer, Map<Integer, Map<String, Object>>> connectionTypeBeanMapMap = null;
		Map<Integer, Integer> hostNumAssignedRecAppTypesMap = null;
		Map<Integer, Integer> hostNumAssignedRecIPSFiltersMap = null;
		Map<Integer, Integer> recommendedApplicationTypesMap = null;
		Map<Integer, Integer> recommendedIPSFiltersMap = null;

		Boolean isIntegrityVisible = Boolean.FALSE;
		int nRecommendedIM = 0;
		int numAssignedRecIntegrityRules = 0;
		Map<Integer, Integer> hostNumAssignedRecIntegrityRulesMap = null;
		Map<Integer, Integer> recommendedIntegrityRulesMap = null;
		Map<Integer, Map<String, Boolean>> integrityRuleBeanMapMap = null;

		Boolean isLogInspectionVisible = Boolean.FALSE;
		int nRecommendedLI = 0;
		int numAssignedRecLogInspectionRules = 0;
		Map<Integer, Integer> hostNumAssignedRecLogInspectionRulesMap = null;
		Map<Integer, Integer> recommendedLogInspectionRulesMap = null;
		Map<Integer, Map<String, Boolean>> logInspectionRuleBeanMapMap = null;

		criteria.clear();

		// Every factory registered under this name supplies one provider, and their maps are
		// merged with putAll in list order. A key returned by two providers keeps the later
		// provider's value.
		List<AbstractReportDataProvider.AbstractReportDataProviderFactory> reportDataProviderFactoryList = ReportData.getProviderFactoryList("RecommendationReport");
		Map<String, Object> moduleParameter = new HashMap();
		// Times only the provider calls, which are reported apart from the total duration.
		long reportDataProvideStartTime = System.currentTimeMillis();
		for (AbstractReportDataProvider.AbstractReportDataProviderFactory providerFactory : reportDataProviderFactoryList) {
			moduleParameter.putAll(providerFactory.createReportDataProvider().getReportData(this));
		}
		long reportDataProvideDurationMs = System.currentTimeMillis() - reportDataProvideStartTime;

		// A flag key that is present must map to a Boolean. Any other type throws
		// ClassCastException, and a null value fails when the if unboxes it. Only a true flag
		// copies the module's template parameters and reads its counts and maps.
		if (moduleParameter.containsKey("isDPIVisible")) {
			isDPIVisible = (Boolean)moduleParameter.get("isDPIVisible");
			if (isDPIVisible) {
				if (moduleParameter.containsKey("applicationTypes")) {
					parameters.put("applicationTypes", moduleParameter.get("applicationTypes"));
				}
				if (moduleParameter.containsKey("payloadFilters")) {
					parameters.put("payloadFilters", moduleParameter.get("payloadFilters"));
				}
				if (moduleParameter.containsKey("applicationTypeIconPath")) {
					parameters.put("applicationTypeIconPath", moduleParameter.get("applicationTypeIconPath"));
				}
				if (moduleParameter.containsKey("disabledApplicationTypeIconPath")) {
					parameters.put("disabledApplicationTypeIconPath", moduleParameter.get("disabledApplicationTypeIconPath"));
				}
				if (moduleParameter.containsKey("payloadFilterIconPath")) {
					parameters.put("payloadFilterIconPath", moduleParameter.get("payloadFilterIconPath"));
				}
				// A missing count key defaults to 0, and a present one must hold an Integer.
				nRecommendedAppType = moduleParameter.containsKey("nRecommendedAppType") ? ((Integer)moduleParameter.get("nRecommendedAppType")).intValue() : 0;
				numAssignedRecAppTypes = moduleParameter.containsKey("numAssignedRecAppTypes") ? ((Integer)moduleParameter.get("numAssignedRecAppTypes")).intValue() : 0;
				nRecommendedIPSFilter = moduleParameter.containsKey("nRecommendedIPSFilter") ? ((Integer)moduleParameter.get("nRecommendedIPSFilter")).intValue() : 0;
				numAssignedRecIPSFilters = moduleParameter.containsKey("numAssignedRecIPSFilters") ? ((Integer)moduleParameter.get("numAssignedRecIPSFilters")).intValue() : 0;

				// A missing per-host map is replaced by an empty map, so later lookups for any
				// host give 0 or no beans instead of failing.
				hostNumAssignedRecAppTypesMap = (Map)(moduleParameter.containsKey("hostNumAssignedRecAppTypesMap") ? moduleParameter.get("hostNumAssignedRecAppTypesMap") : new HashMap());
				hostNumAssignedRecIPSFiltersMap = (Map)(moduleParameter.containsKey("hostNumAssignedRecIPSFiltersMap") ? moduleParameter.get("hostNumAssignedRecIPSFiltersMap") : new HashMap());
				recommendedApplicationTypesMap = (Map)(moduleParameter.containsKey("recommendedApplicationTypesMap") ? moduleParameter.get("recommendedApplicationTypesMap") : new HashMap());
				recommendedIPSFiltersMap = (Map)(moduleParameter.containsKey("recommendedIPSFiltersMap") ? moduleParameter.get("recommendedIPSFiltersMap") : new HashMap());
				connectionTypeBeanMapMap = (Map)(moduleParameter.containsKey("connectionTypeBeanMapMap") ? moduleParameter.get("connectionTypeBeanMapMap") : new HashMap());
			}
		}

		if (moduleParameter.containsKey("isIntegrityVisible")) {
			isIntegrityVisible = (Boolean)moduleParameter.get("isIntegrityVisible");
			if (isIntegrityVisible) {
				if (moduleParameter.containsKey("integrityRules")) {
					parameters.put("integrityRules", moduleParameter.get("integrityRules"));
				}
				if (moduleParameter.containsKey("integrityRuleIconPath")) {
					parameters.put("integrityRuleIconPath", moduleParameter.get("integrityRuleIconPath"));
				}
				nRecommendedIM = moduleParameter.containsKey("nRecommendedIM") ? ((Integer)moduleParameter.get("nRecommendedIM")).intValue() : 0;
				numAssignedRecIntegrityRules = moduleParameter.containsKey("numAssignedRecIntegrityRules") ? ((Integer)moduleParameter.get("numAssignedRecIntegrityRules")).intValue() : 0;

				hostNumAssignedRecIntegrityRulesMap = (Map) (moduleParameter.containsKey("hostNumAssignedRecIntegrityRulesMap") ? moduleParameter.get("hostNumAssignedRecIntegrityRulesMap") : new HashMap());
				recommendedIntegrityRulesMap = (Map) (moduleParameter.containsKey("recommendedIntegrityRulesMap") ? moduleParameter.get("recommendedIntegrityRulesMap") : new HashMap());
				integrityRuleBeanMapMap = (Map) (moduleParameter.containsKey("integrityRuleBeanMapMap") ? moduleParameter.get("integrityRuleBeanMapMap") : new HashMap());
			}
		}

		if (moduleParameter.containsKey("isLogInspectionVisible")) {
			isLogInspectionVisible = (Boolean)moduleParameter.get("isLogInspectionVisible");
			if (isLogInspectionVisible) {
				if (moduleParameter.containsKey("logInspectionRules")) {
					parameters.put("logInspectionRules", moduleParameter.get("logInspectionRules"));
				}
				if (moduleParameter.containsKey("logInspectionRuleIconPath")) {
					parameters.put("logInspectionRuleIconPath", moduleParameter.get("logInspectionRuleIconPath"));
				}
				nRecommendedLI = moduleParameter.containsKey("nRecommendedLI") ? ((Integer)moduleParameter.get("nRecommendedLI")).intValue() : 0;
				numAssignedRecLogInspectionRules = moduleParameter.containsKey("numAssignedRecLogInspectionRules") ? ((Integer)moduleParameter.get("numAssignedRecLogInspectionRules")).intValue() : 0;
				hostNumAssignedRecLogInspectionRulesMap = (Map) (moduleParameter.containsKey("hostNumAssignedRecLogInspectionRulesMap") ? moduleParameter.get("hostNumAssignedRecLogInspectionRulesMap") : new HashMap());
				recommendedLogInspectionRulesMap = (Map) (moduleParameter.containsKey("recommendedLogInspectionRulesMap") ? moduleParameter.get("recommendedLogInspectionRulesMap") : new HashMap());
				logInspectionRuleBeanMapMap = (Map) (moduleParameter.containsKey("logInspectionRuleBeanMapMap") ? moduleParameter.get("logInspectionRuleBeanMapMap") : new HashMap());
			}
		}
		List<Host> selectedHosts;
		// Filter type 0 reuses the inherited hosts list unchanged. Any other type adds the filter
		// to criteria on the hosts HostID column, using the inherited host groups and security
		// profiles, and then queries through HostPeer.doSelectNoHidden.
		if (hostFilter.getType() == 0) {
			selectedHosts = hosts;
		} else {
			hostFilter.appendToCriteria(criteria, "hosts", "HostID", hostGroups, securityProfiles);
			selectedHosts = HostPeer.doSelectNoHidden(criteria, connection);
		}
		// Fetched once with a null first argument and shared by every per-host recommendation
		// query below.
		HostRecoMemQuery.MaskedIndexInfos maskedIndexInfos = HostRecoMemQuery.getMaskedIndexInfos(null, connection);
		for (Host host : selectedHosts) {
			Collection<HostRecoMemQuery.Recommendation> hostRecommendations =  HostRecoMemQuery.getRecommendations(host.getHostID(), maskedIndexInfos, connection);
			// A host with an empty recommendation collection is left out of every later count and
			// out of the report body.
			if (hostRecommendations.size() != 0) {
				hostsWithRecommendations.add(host);
			}
		}
		for (Host host : hostsWithRecommendations) {
			int hostNumAssignedRecAppTypes = 0;
			int hostNumAssignedRecIPSFilters = 0;
			int hostNumAssignedRecIntegrityRules = 0;
			int hostNumAssignedRecLogInspectionRules = 0;
			Integer hostID = host.getHostID();
			int recommendedApplicationTypesSize = 0;
			int recommendedIPSFiltersSize = 0;
			// Per-host values come from the module maps keyed by host ID. A host absent from a
			// map, or a module whose flag is off, counts 0.
			if(isDPIVisible) {
				hostNumAssignedRecAppTypes = null != hostNumAssignedRecAppTypesMap && hostNumAssignedRecAppTypesMap.containsKey(hostID) ? hostNumAssignedRecAppTypesMap.get(hostID).intValue() : 0;
				hostNumAssignedRecIPSFilters = null != hostNumAssignedRecIPSFiltersMap && hostNumAssignedRecIPSFiltersMap.containsKey(hostID) ? hostNumAssignedRecIPSFiltersMap.get(hostID).intValue() : 0;
				recommendedApplicationTypesSize = null != recommendedApplicationTypesMap && recommendedApplicationTypesMap.containsKey(hostID) ? recommendedApplicationTypesMap.get(hostID).intValue() : 0;
				recommendedIPSFiltersSize = null != recommendedIPSFiltersMap && recommendedIPSFiltersMap.containsKey(hostID) ? recommendedIPSFiltersMap.get(hostID).intValue() : 0;
			}
			int recommendedIntegrityRulesSize = 0;
			if(isIntegrityVisible) {
				hostNumAssignedRecIntegrityRules = null != hostNumAssignedRecIntegrityRulesMap && hostNumAssignedRecIntegrityRulesMap.containsKey(hostID) ? hostNumAssignedRecIntegrityRulesMap.get(hostID).intValue() : 0;
				recommendedIntegrityRulesSize = null != recommendedIntegrityRulesMap && recommendedIntegrityRulesMap.containsKey(hostID) ? recommendedIntegrityRulesMap.get(hostID).intValue() : 0;
			}
			int recommendedLogInspectionRulesSize = 0;
			if(isLogInspectionVisible) {
				hostNumAssignedRecLogInspectionRules = null != hostNumAssignedRecLogInspectionRulesMap && hostNumAssignedRecLogInspectionRulesMap.containsKey(hostID) ? hostNumAssignedRecLogInspectionRulesMap.get(hostID).intValue() : 0;
				recommendedLogInspectionRulesSize = null != recommendedLogInspectionRulesMap && recommendedLogInspectionRulesMap.containsKey(hostID) ? recommendedLogInspectionRulesMap.get(hostID).intValue() : 0;
			}
			// Adds the host's assigned and total recommendation counts to its profile's running
			// sums. For example, a host in profile 7 with 2 assigned app types, 3 filters, 0
			// integrity rules and 1 log inspection rule adds 6 under key "7" in
			// profileAssignedRecs.
			incrementProfileCount(host.getSecurityProfileID(), profileAssignedRecs, hostNumAssignedRecAppTypes + hostNumAssignedRecIPSFilters + hostNumAssignedRecIntegrityRules + hostNumAssignedRecLogInspectionRules);
			incrementProfileCount(host.getSecurityProfileID(), profileTotalRecs, recommendedApplicationTypesSize + recommendedIPSFiltersSize + recommendedIntegrityRulesSize + recommendedLogInspectionRulesSize);
		}
		// Adds one summary row per visible module, with total recommended as the value and
		// assigned as the extra value. DPI gives two rows: application types and IPS filters.
		if(isDPIVisible) {
			summaryCounterList.add(new CounterBean(reportResourceManager.getString("recommendationSummaryReport.applicationTypeRecommendations"), nRecommendedAppType, numAssignedRecAppTypes, reportResourceManager.getLocale()));
			summaryCounterList.add(new CounterBean(reportResourceManager.getString("recommendationSummaryReport.ipsFilterRecommendations"), nRecommendedIPSFilter, numAssignedRecIPSFilters, reportResourceManager.getLocale()));
		}
		if(isIntegrityVisible) {
			summaryCounterList.add(new CounterBean(reportResourceManager.getString("recommendationSummaryReport.integrityRuleRecommendations"), nRecommendedIM, numAssignedRecIntegrityRules, reportResourceManager.getLocale()));
		}
		if(isLogInspectionVisible) {
			summaryCounterList.add(new CounterBean(reportResourceManager.getString("recommendationSummaryReport.logInspectionRuleRecommendations"), nRecommendedLI, numAssignedRecLogInspectionRules, reportResourceManager.getLocale()));
		}

		HashMap<String, List<HostRecommendationsBean>> securityProfileHostBeans = new HashMap<String, List<HostRecommendationsBean>>();

		Map<String, Boolean> integrityRuleBeanMap = null;
		Map<String, Boolean> logInspectionRuleBeanMap = null;
		for (Host host : hostsWithRecommendations) {
			Integer hostID = host.getHostID();
			ArrayList<ConnectionTypeBean> connectionTypeBeansList = new ArrayList<ConnectionTypeBean>();
			Map connectionTypeBeanMapContainer = null;

			// Each host's container maps a connection type ID to a map with optional
			// "connectionTypeName", "assigned", "recommended" and "ipsFilters" entries. Absent
			// entries default to an empty name or false.
			if (isDPIVisible && null != connectionTypeBeanMapMap) {
				connectionTypeBeanMapContainer = (Map)(connectionTypeBeanMapMap.containsKey(hostID) ? connectionTypeBeanMapMap.get(hostID) : new HashMap());
				for (Iterator connectionTypeIter = connectionTypeBeanMapContainer.keySet().iterator(); connectionTypeIter.hasNext();) {
					Integer connectionTypeID = (Integer)connectionTypeIter.next();
					Map connectionTypeBeanContainer = (Map)connectionTypeBeanMapContainer.get(connectionTypeID);

					String connectionTypeName = connectionTypeBeanContainer.containsKey("connectionTypeName") ? (String)connectionTypeBeanContainer.get("connectionTypeName") : "";
					boolean assigned = connectionTypeBeanContainer.containsKey("assigned") ? ((Boolean)connectionTypeBeanContainer.get("assigned")).booleanValue() : false;
					boolean recommended = connectionTypeBeanContainer.containsKey("recommended") ? ((Boolean)connectionTypeBeanContainer.get("recommended")).booleanValue() : false;
					ConnectionTypeBean connectionTypeBean = new ConnectionTypeBean(connectionTypeName, assigned, recommended);

					if (connectionTypeBeanContainer.containsKey("ipsFilters")) {
						// Each IPS filter name maps to a Boolean that is passed to FilterBean as
						// its second argument.
						Map<String, Boolean> ipsFilters = (Map)connectionTypeBeanContainer.get("ipsFilters");

						for (Iterator filterIter = ipsFilters.keySet().iterator(); filterIter.hasNext();) {
							String name = (String)filterIter.next();
							FilterBean filterBean = new FilterBean(name, ipsFilters.get(name).booleanValue());
							connectionTypeBean.addIPSFilter(filterBean);
						}
					}

					connectionTypeBeansList.add(connectionTypeBean);
				}

				// Sorts by connection type name so the rows come out in name order whatever the
				// map's iteration order.
				Collections.sort(connectionTypeBeansList, (ConnectionTypeBean first, ConnectionTypeBean second) -> {
					return first.getConnectionTypeName().compareTo(second.getConnectionTypeName());
				}
				);
			}

			ArrayList<FilterBean> integrityRuleBeanList = new ArrayList<FilterBean>();
			// Does not test isIntegrityVisible, because this map of maps is assigned only when
			// that flag was true. A hidden module therefore yields empty lists.
			if (null != integrityRuleBeanMapMap) {
				integrityRuleBeanMap = ((Map)(integrityRuleBeanMapMap.containsKey(hostID) ? integrityRuleBeanMapMap.get(hostID) : new HashMap()));
				// A host ID mapped to null inside the map of maps is skipped by this check.
				if (null != integrityRuleBeanMap) {
					for (Iterator nameIter = integrityRuleBeanMap.keySet().iterator(); nameIter.hasNext();) {
						String name = (String)nameIter.next();
						integrityRuleBeanList.add(new FilterBean(name, integrityRuleBeanMap.get(name).booleanValue()));
					}
				}
			}

			ArrayList<FilterBean> logInspectionRuleBeanList = new ArrayList<FilterBean>();
			if (null != logInspectionRuleBeanMapMap) {
				logInspectionRuleBeanMap = ((Map)(logInspectionRuleBeanMapMap.containsKey(hostID) ? logInspectionRuleBeanMapMap.get(hostID) : new HashMap()));
				if (null != logInspectionRuleBeanMap) {
					for (Iterator nameIter = logInspectionRuleBeanMap.keySet().iterator(); nameIter.hasNext();) {
						String name = (String)nameIter.next();
						logInspectionRuleBeanList.add(new FilterBean(name,
								logInspectionRuleBeanMap.get(name).booleanValue()));
					}
				}
			}
			// Must derive the same key as incrementProfileCount, either the numeric ID as text or
			// the no-profile text, so the count lookups below find this group's sums.
			String profileID = NoProfileAssigned;
			if (host.getSecurityProfileID() != null) {
				profileID = String.valueOf(host.getSecurityProfileID());
			}
			// Appends to the profile's existing list when there is one. The put afterwards matters
			// only when the list is new.
			List<HostRecommendationsBean> profileBeans = new ArrayList<HostRecommendationsBean>();
			if (securityProfileHostBeans.containsKey(profileID)) {
				profileBeans = (List)securityProfileHostBeans.get(profileID);
			}
			profileBeans.add(new HostRecommendationsBean(host.getHostname(), connectionTypeBeansList, integrityRuleBeanList, logInspectionRuleBeanList));
			securityProfileHostBeans.put(profileID, profileBeans);
		}
		// This list is no longer needed once every host has its bean.
		hostsWithRecommendations.clear();
		// Orders profile beans by their getText value. The no-profile bean added later goes into
		// this same set, so it takes its place by that ordering rather than being appended last.
		TreeSet<SecurityProfileRecommendationsBean> securityProfileBeans = new TreeSet<SecurityProfileRecommendationsBean>((SecurityProfileRecommendationsBean first, SecurityProfileRecommendationsBean second) -> {
			return first.getText().compareTo(second.getText());
		}
		);
		SecurityProfileRecommendationsBean profileRecommendationBean;
		for (Iterator iter = securityProfileHostBeans.keySet().iterator(); iter.hasNext();) {
			String profileID = (String)iter.next();
			// Finds the profile's name in the inherited securityProfiles by comparing IDs as text,
			// and the break stops at the first match. A key with no matching profile produces no
			// bean.
			if (!profileID.equalsIgnoreCase(NoProfileAssigned)) {
				for (SecurityProfile securityProfile : securityProfiles) {
					if (profileID.equals(String.valueOf(securityProfile.getSecurityProfileID()))) {
						profileRecommendationBean = new SecurityProfileRecommendationsBean(securityProfile.getName(), (List)securityProfileHostBeans.get(profileID), locale);
						// Every key collected above has entries in both count maps, since each
						// kept host updated both. The value is set to the total recommended and
						// the extra value to the assigned count before calculatePercentOfValue
						// runs.
						if (profileAssignedRecs.containsKey(profileID) && profileTotalRecs.containsKey(profileID)) {
							profileRecommendationBean.setValue(profileTotalRecs.get(profileID).intValue());
							profileRecommendationBean.setExtraValue(profileAssignedRecs.get(profileID).intValue());
							profileRecommendationBean.calculatePercentOfValue();
						}
						securityProfileBeans.add(profileRecommendationBean);
						break;
					}
				}
			}
		}

		// This group is handled apart because it has no SecurityProfile to supply a name, so its
		// own label text is used.
		if (securityProfileHostBeans.containsKey(NoProfileAssigned)) {
			profileRecommendationBean = new SecurityProfileRecommendationsBean(NoProfileAssigned, (List)securityProfileHostBeans.get(NoProfileAssigned), locale);
			if (profileAssignedRecs.containsKey(NoProfileAssigned) && profileTotalRecs.containsKey(NoProfileAssigned)) {
				profileRecommendationBean.setValue(profileTotalRecs.get(NoProfileAssigned).intValue());
				profileRecommendationBean.setExtraValue(profileAssignedRecs.get(NoProfileAssigned).intValue());
				profileRecommendationBean.calculatePercentOfValue();
			}
			securityProfileBeans.add(profileRecommendationBean);
		}

		parameters.put("isDPIVisible", isDPIVisible);
		parameters.put("isIntegrityVisible", isIntegrityVisible);
		parameters.put("isLogInspectionVisible", isLogInspectionVisible);
		// Subreport templates are resolved for the report locale and passed as parameters to the
		// main template.
		parameters.put("commonReportCounterList2Path", ReportManager.getProprietaryTemplatePath("CommonReportCounterList2.jasper", this.locale));
		parameters.put("commonReportDetail1Path", ReportManager.getProprietaryTemplatePath("CommonReportDetail1.jasper", this.locale));
		parameters.put("summaryCounterList", summaryCounterList);
		parameters.put("profiles", securityProfileBeans);

		parameters.put("hostIconPath", PlatformAssetPaths.ICON_HOST.getResourcePath());

		// Counts the inherited hosts list, not hostsWithRecommendations, and reads it before the
		// list is cleared.
		int hostCount = hosts.size();
		hosts.clear();

		// Adds the shared header parameters after all report-specific parameters.
		addCommonHeaderParameters(parameters);

		ReportDataSource dataSource = new ReportDataSource();
		dataSource.setParameters(parameters);

		ReportTemplate template = ReportManager.loadReportTemplate("RecommendationSummaryReport.jasper", this.locale);
		long duration = System.currentTimeMillis() - startTime;

		// Publishes both durations and the host count, tagged with the tenant GUID from this
		// connection's context.
		DSTelemetry.getInstance().publishTelemetryEvent(
				new RecommendationReportTelemetryEvent.Builder()
						.withTenantGuid(getConnection().getContext().getTenantInfo().getTenantGUID())
						.withReportType("Recommendation Summary Report")
						.withDurationMs(duration)
						.withReportDataProvideDurationMs(reportDataProvideDurationMs)
						.withHostCount(hostCount));

		log.debug("Report Type: Recommendation Summary Report, host count is " + hostCount + ", execute time is " + duration + "ms, report data provide time is " + reportDataProvideDurationMs + "ms");
		// Renders in the requested format and applies the report's encryption flag and password.
		return template.generateReportAsByteArray(this.format, dataSource, this.encryptReport, this.reportPassword, this.connection);
	}

	/**
	 * Adds increment to the running sum stored under the profile's key, starting from 0 when the
	 * key is absent. A null profile ID uses the localized no-profile text as its key. For example,
	 * with "7" holding 3, an increment of 5 for ID 7 leaves 8, and an increment of 0 still creates
	 * the entry.
	 */
	public void incrementProfileCount(Integer securityProfileID, HashMap<String, Integer> countMap, int increment)
	{
		String NoProfileAssigned = this.reportResourceManager.getString("recommendationSummaryReport.noProfile");
		String profileID = NoProfileAssigned;
		if (securityProfileID != null) {
			profileID = securityProfileID.toString();
		}

		Integer profileAssignedCount = Integer.valueOf(0);
		if (countMap.containsKey(profileID)) {
			profileAssignedCount = countMap.get(profileID);
		}
		profileAssignedCount = Integer.valueOf(profileAssignedCount.intValue() + increment);
		countMap.put(profileID, profileAssignedCount);
	}

	/**
	 * A summary row that sets its text, value and extra value, then computes its percentage. The
	 * calculation runs last because it reads the values just set.
	 */
	protected class CounterBean extends Counter
	{
		public CounterBean(String text, long value, long extraValue, Locale locale)
		{
			super(locale);
			setText(text);
			setValue(value);
			setExtraValue(extraValue);
			calculatePercentOfValue();
		}
	}
}
