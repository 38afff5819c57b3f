/*
 * Supplies two totals for the log inspection section of a system report. One is the count of all
 * log inspection rules, and the other is the count of log inspection events on hosts that the
 * report's host groups and security profiles allow. When the module is hidden, only the visibility
 * flag is returned.
 */
package com.pelsavio.ds.loginspection.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;

import java.util.HashMap;
import java.util.Map;

public class LogInspectionSystemReportDataProvider extends AbstractReportDataProvider {

	public static class LogInspectionSystemReportDataProviderFactory extends AbstractReportDataProvider.AbstractReportDataProviderFactory {
		public LogInspectionSystemReportDataProviderFactory() {
			super("SystemReport");
		}

		@Override
		public LogInspectionSystemReportDataProvider createReportDataProvider() {
			return new LogInspectionSystemReportDataProvider();
		}
	}

	public Map<String, Object> getReportData(Report report) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		int logInspectionRules = 0;
		int logInspectionEvents = 0;
		
		boolean isLIVisible =  ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext()) ;
		parameters.put("isLIVisible", new Boolean(isLIVisible));
		if(!isLIVisible) {
			return parameters;
		}


		// An empty Criteria applies no filter, so every row of the rules table is counted.
		Criteria blankCriteria = new Criteria();

        logInspectionRules = LogInspectionRulePeer.doCount(blankCriteria, report.getConnection());
		parameters.put("logInspectionRules", new Integer(logInspectionRules));

		Criteria eventCriteria = new Criteria();
		
		// Unlike the rules, the events are restricted to the hosts the report may view, matched on
		// the HostID column of loginspectionevents.
		HostFilter.appendToCriteriaHostViewRestrictions(report.getConnection().getContext(), eventCriteria,"loginspectionevents", "HostID", report.getHostGroups(), report.getSecurityProfiles(), true, report.getConnection());
        logInspectionEvents = LogInspectionEventPeer.doCount(eventCriteria, report.getConnection());
		parameters.put("logInspectionEvents", new Integer(logInspectionEvents));


		return parameters;
	}
}
