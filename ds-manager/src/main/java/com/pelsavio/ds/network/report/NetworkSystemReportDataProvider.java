/*
 * Builds the parameter map for the Network module's system report: counts of configuration records
 * and of packet and payload log rows. Visibility flags for the firewall and payload-filter modules
 * decide which counts are queried; a hidden module's keys are left out of the map, and with
 * neither module visible only the two flags are returned. Record counts use empty criteria, while
 * log counts are narrowed by host view restrictions built from the report.
 */
package com.pelsavio.ds.network.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.StatefulFilterPeer;

import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates the contents of a System Report for the Network module.
 */
public class NetworkSystemReportDataProvider extends AbstractReportDataProvider {
	   
	/**
	 * Factory for creating instances of {@link NetworkSystemReportDataProvider}.
	 */
	public static class NetworkSystemReportDataProviderFactory extends AbstractReportDataProviderFactory {
		/**
		 * Passes the report name this factory serves to the base factory.
		 */
		public NetworkSystemReportDataProviderFactory() {
			super("SystemReport");
		}
		
		public NetworkSystemReportDataProvider createReportDataProvider() {
			return new NetworkSystemReportDataProvider();
		}
	}
	
	/**
	 * This method instantiates, populates, and returns a collection of parameters for this report.
	 */
	public Map<String, Object> getReportData(Report report) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();	
		
		boolean isFWVisible = ManagerGlobals.isVisible(NetworkPluginConstants.FW, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext());
		boolean isDPIVisible = ManagerGlobals.isVisible(NetworkPluginConstants.DPI, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext());
		
		parameters.put("isFWVisible", new Boolean(isFWVisible));
		parameters.put("isDPIVisible", new Boolean(isDPIVisible));
		
		//If both modules not visible skip process. 
		if (! isFWVisible && ! isDPIVisible){
			return parameters;
		}
		
		int applicationTypes = 0;
		int mACLists = 0;
		int ruleContexts = 0;
		
		int packetFilters = 0;
		int statefulFilters = 0;		
		int payloadFilters = 0;

		int packetLogs = 0;		 
		int payloadLogs = 0;
		
		// blankCriteria has no conditions and is reused for every record count, so those counts
		// take in every row; eventCriteria carries the host restrictions for the log counts.
		Criteria blankCriteria = new Criteria();
		Criteria eventCriteria = new Criteria();
	
		// These three counts are made whenever at least one module is visible, whichever it is.
		applicationTypes = ConnectionTypePeer.doCount(blankCriteria, report.getConnection());
		mACLists = MACListPeer.doCount(blankCriteria, report.getConnection());
		ruleContexts = RuleContextPeer.doCount(blankCriteria, report.getConnection());
	
		parameters.put("applicationTypes", new Integer(applicationTypes));
		parameters.put("mACLists", new Integer(mACLists));
		parameters.put("ruleContexts", new Integer(ruleContexts));
	
		if (isFWVisible){
			packetFilters = PacketFilterPeer.doCount(blankCriteria, report.getConnection());
			statefulFilters = StatefulFilterPeer.doCount(blankCriteria, report.getConnection());
			
			parameters.put("packetFilters", new Integer(packetFilters));
			parameters.put("statefulFilters", new Integer(statefulFilters));
			
			// Cleared before restrictions are appended so each log count starts from empty
			// conditions; without it the payload count would also carry the packet-log
			// restrictions.
			eventCriteria.clear();
			// Appends host view restrictions on the packetlogs HostID column, built from the
			// report's host groups and security profiles.
			HostFilter.appendToCriteriaHostViewRestrictions(report.getConnection().getContext(), eventCriteria, "packetlogs", "HostID", report.getHostGroups(), report.getSecurityProfiles(), true, report.getConnection());
			packetLogs = PacketLogPeer.doCount(eventCriteria,report.getConnection());
	
			parameters.put("packetLogs", new Integer(packetLogs));
		}
		
		if (isDPIVisible){
			payloadFilters = PayloadFilter2Peer.doCount(blankCriteria, report.getConnection());
			parameters.put("payloadFilters", new Integer(payloadFilters));
			
			eventCriteria.clear();
			// The same restriction as for packet logs, applied to the payloadlogs HostID column.
			HostFilter.appendToCriteriaHostViewRestrictions(report.getConnection().getContext(), eventCriteria, "payloadlogs", "HostID", report.getHostGroups(), report.getSecurityProfiles(), true, report.getConnection());
			payloadLogs = PayloadLogPeer.doCount(eventCriteria, report.getConnection());
	
			parameters.put("payloadLogs", new Integer(payloadLogs));
		}
	
		
		return parameters;
	}
}
