/*
 * Reconstructs, for each host chosen by the report's host filter, which packet filters, stateful
 * filters, payload filters and connection types applied to it at a past moment, using object
 * snapshots stored in system events rather than current rows. getReportData picks an audit date
 * per host, restores the host, its interfaces, IPs and overrides from the snapshot XML, and walks
 * the security profile chain built by getProfileChain. Every rule it finds goes through
 * populateAssignedObjectCollections, which merges duplicates by ID and records each place the rule
 * was assigned. The four resulting per-host maps and two visibility flags come back in one
 * parameter map. The hosts field outlives a call and can be reused by later calls on the same
 * instance.
 */
package com.pelsavio.ds.network.report;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.CollectionBean;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.StringBean;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkHostPlugin;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilter;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *         This data provider builds a host filter audit for Network Plugin's Network Module.
 * 		   It provides, per host, groupings of the assigned rules and connection types.
 */
public class NetworkForensicAuditReportDataProvider extends AbstractReportDataProvider {

	/**
	 * Factory tied to the "ForensicAuditReport" key; each createReportDataProvider call returns a
	 * new provider, so every provider starts with an empty host cache.
	 */
	public static class NetworkForensicAuditReportDataProviderFactory extends
			AbstractReportDataProviderFactory {

		public NetworkForensicAuditReportDataProviderFactory() {
			super("ForensicAuditReport");
		}

		public NetworkForensicAuditReportDataProvider createReportDataProvider() {
			return new NetworkForensicAuditReportDataProvider();
		}

	}
	
	/**
	 * Shared static logger, used here only for debug messages about events whose snapshot could
	 * not be restored.
	 */
	protected static Log log = LogFactory.getLog(NetworkForensicAuditReportDataProvider.class);

	/**
	 * Host cache kept on the instance: filled on the first call and reused by later calls unless
	 * it is null or empty or the filter type is non-zero.
	 */
	List<Host> hosts = new ArrayList<Host>();
	/**
	 * Passed to hostFilter.appendToCriteria when selecting hosts; nothing in this class assigns
	 * it.
	 */
	protected List<HostGroup> hostGroups;
	/**
	 * Replaced from the report on every call before being handed to the host filter.
	 */
	private List<SecurityProfile> securityProfiles;

	/**
	 * Main method to build the policy audit data for the host filter report.
	 * 
	 * @param report
	 *            the report holding the host filter, time filter and connection
	 * @throws Exception
	 */
	public Map<String,Object> getReportData(Report report) throws Exception {		
		// Returned to the report engine with the two visibility flags and the four maps keyed by
		// host ID.
		Map<String,Object> parameters = new HashMap<String,Object>();

		// Each of these maps gets one entry per host whose snapshot could be restored, holding
		// that host's merged and sorted beans; other hosts get no entry at all.
		Map<Integer, ArrayList<CollectionBean>> assignedPacketFiltersForHostMap = new HashMap<Integer, ArrayList<CollectionBean>>();
		Map<Integer, ArrayList<CollectionBean>> assignedStatefulFiltersForHostMap = new HashMap<Integer, ArrayList<CollectionBean>>();
		Map<Integer, ArrayList<CollectionBean>> assignedPayloadFiltersForHostMap = new HashMap<Integer, ArrayList<CollectionBean>>();
		Map<Integer, ArrayList<CollectionBean>> assignedConnectionTypesForHostMap = new HashMap<Integer, ArrayList<CollectionBean>>();	

		//set up parameters for agent visibility
		boolean isFirewallVisible = ManagerGlobals.isVisible(NetworkPluginConstants.FW, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext() );
		boolean isDPIVisible = ManagerGlobals.isVisible(NetworkPluginConstants.FW, report.isUserChooseToHideUnlicensedModules(), report.getConnection().getContext() );
		// Flags are stored boxed so the report template can read them as objects.
		parameters.put("isFirewallVisible", new Boolean(isFirewallVisible) );
		parameters.put("isDPIVisible", new Boolean(isDPIVisible) );

		HostFilter hostFilter = report.getHostFilter();
		//get the audit end date
		Calendar auditCalendar = Calendar.getInstance();
		auditCalendar.setTimeInMillis(report.getTimeFilter().getSpecificDate().getTime()); //gets the end date of the audit
		auditCalendar.add(Calendar.MINUTE, 1);                     //take the end date time +1min so events at the very end date time are included
		// Example: a specific date of 10:00:00 becomes 10:01:00, so with the less-or-equal
		// comparisons below an event stamped 10:00:30 still counts.
		Date reportAuditDate = auditCalendar.getTime();
		// The same connection serves every query in this call, including the profile chain
		// lookups.
		TNConnection connection = report.getConnection();
		
		//build the criteria
		Criteria crit = new Criteria();
		
		this.securityProfiles = report.getSecurityProfiles();

		//build the criteria and add the WHERE for the host filter to it
		//then get the held list of all applicable hosts
		if ((hosts == null) || (hosts.isEmpty()) || (hostFilter.getType() != 0)) {
			// Hostname ascending, so hosts are processed in name order.
			crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
			hostFilter.appendToCriteria(crit, "hosts", "HostID", hostGroups, securityProfiles);
			// The selected list replaces whatever the cache held before.
			hosts = HostPeer.doSelectNoHidden(crit, connection);
		}
		
		//if the firewall or DPI is visible, do the audit for that
		if (isFirewallVisible || isDPIVisible) {
			//loop through the hosts to do the audit
			for (Host host: hosts) {
				// historicalHost is the host restored from a snapshot; auditDate starts at the
				// report date and may move back to the latest agent update.
				Host historicalHost = null;
				// Cloned so each host works on its own Date and never shares the mutable
				// reportAuditDate.
				Date auditDate = (Date)reportAuditDate.clone(); //defaults to the report date
				Date agentUpdateDate = null;
				
				//if an agent updated event is found, set the audit date to the date of that event
				crit.clear();
				crit.where("TargetType","Host");
				crit.where(Where.AND,new Where("TargetID",host.getHostID()));
				crit.where(Where.AND,new Where("Time",Where.LESS_THAN_OR_EQUAL_TO,Types.TIMESTAMP,auditDate));
				crit.where(Where.AND,new Where("Number",SystemEvent.Type.AGENT_UPDATED.getNumber()));
				// Descending by time, so element 0 is the most recent agent update at or before
				// the audit date.
				crit.orderBy(SystemEvent.getSchemaTableStatic().get("Time"),false);
				List<SystemEvent> agentUpdatedEvents = SystemEventPeer.doSelect(crit,connection);
				if (agentUpdatedEvents.size() > 0) {
					agentUpdateDate = agentUpdatedEvents.get(0).getTime();
					// Example: report date 10:01 and an agent update at 09:30 give an audit date
					// of 09:30, so the host is shown as it was configured at that update.
					auditDate = (Date)agentUpdateDate.clone();
				}
				agentUpdatedEvents.clear(); //release memory
				
				SystemEvent lastAuditableHostEvent = null;
								
				//use the system event peer to get a host
				SystemEvent systemEvent = SystemEventPeer.getLastAuditableSystemEventBeforeDate(Host.class, SystemEvent.targetIDIntegerToLong(host.getHostID()), auditDate, connection);
				if (systemEvent != null && systemEvent.isAuditable()) { //good event: audit it
					// The snapshot is turned back into a Host; null means the event's XML did not
					// yield a host.
					historicalHost =  (Host) systemEvent.snapshotToIAuditable(); //this is a good place to use the IAuditable
					if (historicalHost != null) {
						lastAuditableHostEvent = systemEvent;
					} else { //invalid auditable info retrieved for this host from this event
						log.debug("Couldn't get valid auditable info for host (1) from system event: " + systemEvent.getSystemEventID());
					}
				}
				
				//no good event found in the normal case - use the backup case
				if (historicalHost == null && agentUpdateDate != null) { //fall back to the report date
					auditDate = (Date)reportAuditDate.clone();
					// Reset so the host and its event always come from the same lookup.
					lastAuditableHostEvent = null;
					
					//use the system event peer to get the host, now that the audit date is reset to the report date
					SystemEvent systemEvent1 = SystemEventPeer.getLastAuditableSystemEventBeforeDate(Host.class, SystemEvent.targetIDIntegerToLong(host.getHostID()), auditDate, connection);
					if (systemEvent1 != null && systemEvent1.isAuditable()) { //good event: audit it
	
						historicalHost =  (Host) systemEvent1.snapshotToIAuditable(); //this is a good place to use the IAuditable
						if (historicalHost != null) {
							lastAuditableHostEvent = systemEvent1;
						} else { //invalid auditable info retrieved for this host from this event
							log.debug("Couldn't get valid auditable info for host (2) from system event: " + systemEvent1.getSystemEventID());
						}
					}
				}
				
				//if found a historical host, and an event for backing up the host, proceed with creating the host's data
				if (historicalHost != null && lastAuditableHostEvent != null) {
					// The network extension carries the host-level stateful filter ID read further
					// down.
					NetworkHost historicalNetworkHost = (NetworkHost) historicalHost.getExtension(NetworkPluginConstants.NAMESPACE);
					//build the XML snapshot document for the particular host we're interested in
					Document hostSnapshot = StringUtilities.parseXmlFile(lastAuditableHostEvent.getObjectXML(), false);
	
					//this method repopulates the summary fields of the host for the specified date
					historicalHost.populateSummaryFieldsFromHistory(auditDate,connection);
					
					//get the host's retroactive interfaces or IPs
					List<HostInterface> hostInterfaces = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterface.class, hostSnapshot);
					// Interfaces and IPs come only from the snapshot, so ones created after the
					// audit date never appear.
					List<HostInterfaceIP> hostInterfaceIPs = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceIP.class, hostSnapshot);
					
					//now repopulate the summary fields for each
					HostInterfacePeer.populateSummaryFields(hostInterfaces, null, connection);
					// Summary fields must be filled before the sort because the comparator reads
					// getSummaryDisplayName.
					HostInterfaceIPPeer.populateSummaryFields(hostInterfaceIPs,connection);
					
					//sort the interfaces by display name
					Collections.sort(hostInterfaces, (o1,o2) -> {
						HostInterface hostInterface1 = o1;
						HostInterface hostInterface2 = o2;
						// Case-insensitive display-name order; this decides the order in which
						// interface labels are added to each rule's bean.
						return hostInterface1.getSummaryDisplayName().compareToIgnoreCase(hostInterface2.getSummaryDisplayName());
					});
					
					//get the host's retroactive overrides
					List<ConnectionTypeOverride> connectionTypeOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(ConnectionTypeOverride.class, hostSnapshot);
					List<PacketFilterOverride> packetFilterOverrides = SystemEventPeer.getPersistentObjectsFromSnapshot(PacketFilterOverride.class, hostSnapshot);
					List<PayloadFilter2Override> payloadFilter2Overrides = SystemEventPeer.getPersistentObjectsFromSnapshot(PayloadFilter2Override.class, hostSnapshot);
					
					// Profiles from the host's own up through its parents, each as of auditDate;
					// empty when the host has no profile.
					AuditProfileChain securityProfileChain = getProfileChain(historicalHost.getSecurityProfileID(), auditDate, connection);
					
					for (Integer securityProfileID : securityProfileChain.profileIDChain) {
						Document securityProfileSnapshot = securityProfileChain.securityProfileSnapshotMap.get(securityProfileID);
						// Profiles whose snapshot is missing from the map contribute no overrides.
						if (securityProfileSnapshot != null ) {
							connectionTypeOverrides.addAll(SystemEventPeer.getPersistentObjectsFromSnapshot(ConnectionTypeOverride.class, securityProfileSnapshot));
							packetFilterOverrides.addAll(SystemEventPeer.getPersistentObjectsFromSnapshot(PacketFilterOverride.class, securityProfileSnapshot));
							payloadFilter2Overrides.addAll(SystemEventPeer.getPersistentObjectsFromSnapshot(PayloadFilter2Override.class, securityProfileSnapshot));
						}
					}

					//prepare the lists of assigned objects for the host
					Map<Integer,CollectionBean> assignedPacketFiltersMap = new HashMap<Integer,CollectionBean>();
					Map<Integer,CollectionBean> assignedStatefulFiltersMap = new HashMap<Integer,CollectionBean>();
					Map<Integer,CollectionBean> assignedPayloadFiltersMap = new HashMap<Integer,CollectionBean>();
					Map<Integer,CollectionBean> assignedConnectionTypesMap = new HashMap<Integer,CollectionBean>();

					ArrayList<CollectionBean> assignedPacketFilters = new ArrayList<CollectionBean>();
					ArrayList<CollectionBean> assignedStatefulFilters = new ArrayList<CollectionBean>();
					ArrayList<CollectionBean> assignedPayloadFilters = new ArrayList<CollectionBean>();
					ArrayList<CollectionBean> assignedConnectionTypes = new ArrayList<CollectionBean>();	
					
					// Label for rules assigned directly to the host; the variable is reassigned
					// for each interface, IP, profile and interface type below.
					String assignedString = report.getReportResourceManager().getString("forensicAuditReport.assignedToHost");
					//handle packet filters for the host
					List<PacketFilter> hostPacketFilters = NetworkHostPlugin.getPacketFiltersFromAudit(hostSnapshot, auditDate, null, null, connection);
					
					for (PacketFilter packetFilter : hostPacketFilters) {			
						// Overrides are applied with the collected override list and the profile
						// chain, then the rule's summary fields are rebuilt as of auditDate; the
						// same pattern repeats for every rule source below.
						PacketFilterOverridePeer.apply(packetFilter, packetFilterOverrides, false, securityProfileChain.profileIDChain);
						packetFilter.populateSummaryFieldsFromHistory(auditDate, connection);
					}
					// The list overload keys each packet filter by its PacketFilterID property.
					populateAssignedObjectCollections(hostPacketFilters,assignedPacketFiltersMap,assignedPacketFilters,assignedString,"PacketFilterID");
					// The list is cleared to free it once its objects live in the beans.
					hostPacketFilters.clear();
					
					//handle stateful filters for the host, if any
					Integer globalStatefulFilterID = historicalNetworkHost.getStatefulFilterID();
					if (globalStatefulFilterID != null) {
						StatefulFilter globalStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, globalStatefulFilterID, auditDate, connection);
						if (globalStatefulFilter != null)
							populateAssignedObjectCollections(globalStatefulFilter,assignedStatefulFiltersMap,assignedStatefulFilters,assignedString,"StatefulFilterID");
					}
					
					//handle payload filters for the host
					List<PayloadFilter2> hostPayloadFilter2s = NetworkHostPlugin.getPayloadFilter2sFromAudit(hostSnapshot, auditDate, null, connection);
					for (PayloadFilter2 payloadFilter : hostPayloadFilter2s) {
						PayloadFilter2OverridePeer.apply(payloadFilter, payloadFilter2Overrides, false, securityProfileChain.profileIDChain);
						payloadFilter.populateSummaryFieldsFromHistory(auditDate, connection);
					}
					populateAssignedObjectCollections(hostPayloadFilter2s,assignedPayloadFiltersMap,assignedPayloadFilters,assignedString,"PayloadFilter2ID");
					hostPayloadFilter2s.clear();
					
					//get the host interface stateful filter assignments
					List<HostInterfaceStatefulFilter> allHostInterfaceStatefulFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(HostInterfaceStatefulFilter.class, hostSnapshot);
					
					// IDs of the interface and IP being processed; the IP ID keeps its old value
					// between iterations but is only read right after being set.
					Integer currentHostInterfaceID = null;
					Integer currentHostInterfaceIPID = null;
					
					//handle host-related interface filters
					for (HostInterface hostInterface: hostInterfaces) {
						
						currentHostInterfaceID = hostInterface.getHostInterfaceID();
						// Label built from the interface resource pattern with the interface
						// display name as its only argument.
						assignedString = report.getReportResourceManager().format("forensicAuditReport.assignedToHostInterface", new Object[] { hostInterface.getSummaryDisplayName() });
						List<PacketFilter> hostInterfacePacketFilters = NetworkHostPlugin.getPacketFiltersFromAudit(hostSnapshot, auditDate, currentHostInterfaceID, null, connection);
						for (PacketFilter packetFilter : hostInterfacePacketFilters) {
							PacketFilterOverridePeer.apply(packetFilter, packetFilterOverrides, false, securityProfileChain.profileIDChain);
							packetFilter.populateSummaryFieldsFromHistory(auditDate, connection);
						}
						populateAssignedObjectCollections(hostInterfacePacketFilters,assignedPacketFiltersMap,assignedPacketFilters,assignedString,"PacketFilterID");
						hostInterfacePacketFilters.clear();

						// All host interface stateful filter assignments are scanned for every
						// interface, and each one matching the current interface adds its filter.
						for (HostInterfaceStatefulFilter hisf : allHostInterfaceStatefulFilters) {
							if (hisf.getHostInterfaceID().equals(currentHostInterfaceID)) {
								StatefulFilter sf = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, hisf.getStatefulFilterID(), auditDate, connection);
								if (sf != null)
									populateAssignedObjectCollections(sf,assignedStatefulFiltersMap,assignedStatefulFilters,assignedString,"StatefulFilterID");
							}
						}
						List<PayloadFilter2> hostInterfacePayloadFilter2s = NetworkHostPlugin.getPayloadFilter2sFromAudit(hostSnapshot, auditDate, currentHostInterfaceID, connection);
						for (PayloadFilter2 payloadFilter : hostInterfacePayloadFilter2s) {
							PayloadFilter2OverridePeer.apply(payloadFilter, payloadFilter2Overrides, false, securityProfileChain.profileIDChain);
							payloadFilter.populateSummaryFieldsFromHistory(auditDate, connection);
						}
						populateAssignedObjectCollections(hostInterfacePayloadFilter2s,assignedPayloadFiltersMap,assignedPayloadFilters,assignedString,"PayloadFilter2ID");
						hostInterfacePayloadFilter2s.clear();
	
						//now handle host-related interface IP filters
						for (HostInterfaceIP hostInterfaceIP : hostInterfaceIPs) {
							// The label is formatted for every IP, though only IPs on the current
							// interface use it.
							assignedString = report.getReportResourceManager().format("forensicAuditReport.assignedToHostInterfaceIP", new Object[] { hostInterfaceIP.getSummaryName() });
							// IPs are held as one flat list for the whole host; this match groups
							// them under their interface so their rules appear in interface order.
							if (hostInterfaceIP.getHostInterfaceID().equals(hostInterface.getHostInterfaceID())) {
								currentHostInterfaceIPID = hostInterfaceIP.getHostInterfaceIPID();
								// Both interface and IP IDs are passed, narrowing the lookup to
								// rules on this IP.
								List<PacketFilter> hostInterfaceIPPacketFilters = NetworkHostPlugin.getPacketFiltersFromAudit(hostSnapshot, auditDate, currentHostInterfaceID, currentHostInterfaceIPID, connection);
								for (PacketFilter packetFilter : hostInterfaceIPPacketFilters) {
									PacketFilterOverridePeer.apply(packetFilter, packetFilterOverrides, false, securityProfileChain.profileIDChain);
									packetFilter.populateSummaryFieldsFromHistory(auditDate, connection);
								}
								populateAssignedObjectCollections(hostInterfaceIPPacketFilters,assignedPacketFiltersMap,assignedPacketFilters,assignedString,"PacketFilterID");
								hostInterfaceIPPacketFilters.clear(); 
							}
						}
					}
					allHostInterfaceStatefulFilters.clear();
					
					//now try to get the profile for the host, and handle security profile filters for the host, if one is assigned
					for (Integer securityProfileID : securityProfileChain.profileIDChain) {

						SecurityProfile securityProfile = null;
						Document securityProfileSnapshot = null;
						// Profile and snapshot come from maps filled together by getProfileChain.
						if (securityProfileID != null) {
							securityProfile = securityProfileChain.profileMap.get(securityProfileID);
							securityProfileSnapshot = securityProfileChain.securityProfileSnapshotMap.get(securityProfileID);
						}

						if (securityProfile != null && securityProfileSnapshot != null) {
							securityProfile.populateSummaryFieldsFromHistory(auditDate, connection);
							assignedString = report.getReportResourceManager().getString("forensicAuditReport.assignedToSecurityProfile");
							NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
							List<PacketFilter> securityProfilePacketFilters = networkSecurityProfile.getPacketFiltersFromAudit(securityProfileSnapshot, auditDate, null, connection);
							for (PacketFilter packetFilter : securityProfilePacketFilters) {
								PacketFilterOverridePeer.apply(packetFilter, packetFilterOverrides, false, securityProfileChain.profileIDChain);
								packetFilter.populateSummaryFieldsFromHistory(auditDate, connection);
							}
							populateAssignedObjectCollections(securityProfilePacketFilters,assignedPacketFiltersMap,assignedPacketFilters,assignedString,"PacketFilterID");
							securityProfilePacketFilters.clear();
	
							//handle the security profile's stateful filters, if assigned
							globalStatefulFilterID = networkSecurityProfile.getStatefulFilterID();
							if (globalStatefulFilterID != null) {
								StatefulFilter globalStatefulFilter = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, globalStatefulFilterID, auditDate, connection);
								if (globalStatefulFilter != null)
									populateAssignedObjectCollections(globalStatefulFilter,assignedStatefulFiltersMap,assignedStatefulFilters,assignedString,"StatefulFilterID");
							}
	
							//handle payload filters for the profile
							List<PayloadFilter2> securityProfilePayloadFilter2s = networkSecurityProfile.getPayloadFilter2sFromAudit(securityProfileSnapshot, auditDate, null, connection);
							for (PayloadFilter2 payloadFilter : securityProfilePayloadFilter2s) {
								PayloadFilter2OverridePeer.apply(payloadFilter, payloadFilter2Overrides, false, securityProfileChain.profileIDChain);
								payloadFilter.populateSummaryFieldsFromHistory(auditDate, connection);
							}
							populateAssignedObjectCollections(securityProfilePayloadFilter2s,assignedPayloadFiltersMap,assignedPayloadFilters,assignedString,"PayloadFilter2ID");
							securityProfilePayloadFilter2s.clear();
							
							//handle security profile interface filters
							List<InterfaceType> interfaceTypes = SystemEventPeer.getPersistentObjectsFromSnapshot(InterfaceType.class, securityProfileSnapshot);
							for (InterfaceType interfaceType : interfaceTypes) {
								assignedString = report.getReportResourceManager().format("forensicAuditReport.assignedToSecurityProfileInterfaceType",new Object[] { interfaceType.getName() });
								Integer interfaceTypeID = interfaceType.getInterfaceTypeID();
								List<PacketFilter> securityProfileInterfaceTypePacketFilters = networkSecurityProfile.getPacketFiltersFromAudit(securityProfileSnapshot, auditDate, interfaceTypeID, connection);
								for (PacketFilter packetFilter : securityProfileInterfaceTypePacketFilters) {
									PacketFilterOverridePeer.apply(packetFilter, packetFilterOverrides, false, securityProfileChain.profileIDChain);
									packetFilter.populateSummaryFieldsFromHistory(auditDate, connection);
								}
								populateAssignedObjectCollections(securityProfileInterfaceTypePacketFilters,assignedPacketFiltersMap,assignedPacketFilters,assignedString,"PacketFilterID");
								securityProfileInterfaceTypePacketFilters.clear();
								
								//now: stateful filters for the profile's interface (only 1) if assigned
								List<SecurityProfileStatefulFilter> securityProfileStatefulFilters = SystemEventPeer.getPersistentObjectsFromSnapshot(SecurityProfileStatefulFilter.class, securityProfileSnapshot);
								for (SecurityProfileStatefulFilter spsf : securityProfileStatefulFilters) {
									if (spsf.getInterfaceTypeID().equals(interfaceTypeID)) {
										//only the first stateful filter found for this interface type is used, so stop iterating after it
										StatefulFilter sf = SystemEventPeer.getPersistentObjectFromHistory(StatefulFilter.class, spsf.getStatefulFilterID(), auditDate, connection);
										if (sf != null)
											populateAssignedObjectCollections(sf,assignedStatefulFiltersMap,assignedStatefulFilters,assignedString,"StatefulFilterID");
										break;
									}
								}
								securityProfileStatefulFilters.clear();							
	
								//interface payload filters (multiple allowed)
								List<PayloadFilter2> securityProfileInterfacePayloadFilter2s = networkSecurityProfile.getPayloadFilter2sFromAudit(securityProfileSnapshot, auditDate, interfaceTypeID, connection);
								for (PayloadFilter2 payloadFilter : securityProfileInterfacePayloadFilter2s) {		
									PayloadFilter2OverridePeer.apply(payloadFilter, payloadFilter2Overrides, false, securityProfileChain.profileIDChain);
									payloadFilter.populateSummaryFieldsFromHistory(auditDate, connection);
								}
								populateAssignedObjectCollections(securityProfileInterfacePayloadFilter2s,assignedPayloadFiltersMap,assignedPayloadFilters,assignedString,"PayloadFilter2ID");
								securityProfileInterfacePayloadFilter2s.clear();
							}
							interfaceTypes.clear();
						}
					}
					
					//now that the assigned payload filters are loaded, figure out which connection types are associated with them
					for(CollectionBean bean: assignedPayloadFilters) {
						PayloadFilter2 payloadFilter = (PayloadFilter2)bean.getObject();
						
						Integer connectionTypeID = payloadFilter.getConnectionTypeID();
						// Example: full name "Rule A" with CVE cache text "X" gives "Rule A - X";
						// an empty CVE cache leaves just "Rule A".
						String payloadFilterName = payloadFilter.getFullName() + (payloadFilter.getCveCache().length() > 0 ? " - " + payloadFilter.getCveCache() : "");	
						StringBean payloadFilterNameBean =  new StringBean(payloadFilterName, payloadFilterName);
						// The first payload filter using a connection type loads it from history,
						// applies overrides and creates its bean; later ones only add their names.
						if (!assignedConnectionTypesMap.containsKey(connectionTypeID)) { 
							ConnectionType connectionType = SystemEventPeer.getPersistentObjectFromHistory(ConnectionType.class, connectionTypeID, auditDate, connection);
							// When the connection type has no history at the audit date this
							// payload filter is left out; since the map gets no entry, the next
							// payload filter with the same type repeats the lookup.
							if (connectionType == null)
								continue;
							ConnectionTypeOverridePeer.apply(connectionType, connectionTypeOverrides, false, securityProfileChain.profileIDChain);
							connectionType.populateSummaryFieldsFromHistory(auditDate, connection);
								
							ArrayList<StringBean> assignedStringList = new ArrayList<StringBean>();
							assignedStringList.add(payloadFilterNameBean);
							CollectionBean assignedObjectBean = new CollectionBean(connectionType, assignedStringList);
							// Keyed by the loaded object's ConnectionTypeID property, while the
							// containsKey check above uses the payload filter's connectionTypeID.
							assignedConnectionTypesMap.put(connectionType.getPropertyAsInteger("ConnectionTypeID"),assignedObjectBean);
							assignedConnectionTypes.add(assignedObjectBean);
						} else {
							assignedConnectionTypesMap.get(connectionTypeID).addToCollection(payloadFilterNameBean);
						}
					}
					
					//sort the final collections by object name for the report
					Collections.sort(assignedPacketFilters, (o1,o2) -> {
						PacketFilter packetFilter1 = (PacketFilter)o1.getObject();
						PacketFilter packetFilter2 = (PacketFilter)o2.getObject();
						return packetFilter1.getName().compareToIgnoreCase(packetFilter2.getName());
					});
					Collections.sort(assignedStatefulFilters, (o1,o2) -> {
						StatefulFilter statefulFilter1 = (StatefulFilter)o1.getObject();
						StatefulFilter statefulFilter2 = (StatefulFilter)o2.getObject();
						return statefulFilter1.getName().compareToIgnoreCase(statefulFilter2.getName());
					});
					Collections.sort(assignedPayloadFilters, (o1,o2) -> {
						PayloadFilter2 payloadFilter1 = (PayloadFilter2)o1.getObject();
						PayloadFilter2 payloadFilter2 = (PayloadFilter2)o2.getObject();
						return payloadFilter1.getName().compareToIgnoreCase(payloadFilter2.getName());
					});
					Collections.sort(assignedConnectionTypes, (o1,o2) -> {
						ConnectionType connectionType1 = (ConnectionType)o1.getObject();
						ConnectionType connectionType2 = (ConnectionType)o2.getObject();
						return connectionType1.getName().compareToIgnoreCase(connectionType2.getName());
					});				
					
					// All four lists are stored under the host ID, even when empty.
					assignedConnectionTypesForHostMap.put(host.getHostID(),assignedConnectionTypes);
					assignedPacketFiltersForHostMap.put(host.getHostID(),assignedPacketFilters);
					assignedStatefulFiltersForHostMap.put(host.getHostID(),assignedStatefulFilters);
					assignedPayloadFiltersForHostMap.put(host.getHostID(),assignedPayloadFilters);		
				}
			}
		}
		
		//push the completed reports into the parameters
		parameters.put("assignedConnectionTypesForHost", assignedConnectionTypesForHostMap);
		parameters.put("assignedPacketFiltersForHost", assignedPacketFiltersForHostMap);
		parameters.put("assignedStatefulFiltersForHost", assignedStatefulFiltersForHostMap);
		parameters.put("assignedPayloadFiltersForHost", assignedPayloadFiltersForHostMap);
		return parameters;
	}
	
	/**
	 * Starting from the leaf, loads each profile's newest auditable snapshot at or before
	 * auditDate, records its ID, object and parsed snapshot, then follows the parent ID from that
	 * snapshot. The walk stops at a profile with no parent or whose snapshot cannot be restored,
	 * leaving out any profiles above it. Example: host profile 7 with parent 3, which has no
	 * parent, gives a chain of 7 then 3.
	 */
	private static AuditProfileChain getProfileChain(Integer leafProfileID, Date auditDate, TNConnection con) throws SQLException, SAXException, IOException, ParserConfigurationException {
		
		AuditProfileChain returnChain = new AuditProfileChain();
		
		// A host without a profile gets an empty chain with a null leafProfileID.
		if (leafProfileID == null) return returnChain;
		
		returnChain.leafProfileID = leafProfileID;
		Integer currentProfileID = leafProfileID;
		while (currentProfileID != null) {
			// Kept for the log message because currentProfileID is cleared before the lookup
			// result is known.
			Integer lookupProfileID = currentProfileID;
			SystemEvent systemEvent = SystemEventPeer.getLastAuditableSystemEventBeforeDate(SecurityProfile.class, SystemEvent.targetIDIntegerToLong(currentProfileID), auditDate, con);
			SecurityProfile currentSecurityProfile = null;
			// Cleared first so the loop ends unless a snapshot is restored and names a parent.
			currentProfileID = null;
			if (systemEvent != null && systemEvent.isAuditable()) { //good event? audit it
				currentSecurityProfile = (SecurityProfile) systemEvent.snapshotToIAuditable(); //this is a good place to use the IAuditable
				if (currentSecurityProfile != null) {
					// The chain records the ID from the restored profile, with the same ID used as
					// the key in both maps.
					returnChain.profileIDChain.add(currentSecurityProfile.getSecurityProfileID());
					returnChain.profileMap.put(currentSecurityProfile.getSecurityProfileID(), currentSecurityProfile);
					returnChain.securityProfileSnapshotMap.put(currentSecurityProfile.getSecurityProfileID(), StringUtilities.parseXmlFile(systemEvent.getObjectXML(), false));
					currentProfileID = currentSecurityProfile.getParentSecurityProfileID();
				}
			} else {
				// A missing or non-auditable event ends the walk here.
				log.debug("Couldn't get valid auditable info for security profile (" + lookupProfileID + ") from system event: " + ((systemEvent != null) ? systemEvent.getSystemEventID() : "<none found>"));
			}
		}	
		return returnChain;
	}
	
	/**
	 * Result of getProfileChain: profileIDChain runs leaf first, and each ID in it has an entry in
	 * both maps, since all three are filled together.
	 */
	public static class AuditProfileChain {
		/**
		 * Set only for a non-null leaf; getReportData reads just the chain and the maps.
		 */
		public Integer leafProfileID = null;
		public LinkedList<Integer> profileIDChain = new LinkedList<Integer>();
		public Map<Integer, SecurityProfile> profileMap = new HashMap<Integer, SecurityProfile>();
		public Map<Integer, Document> securityProfileSnapshotMap = new HashMap<Integer, Document>();
	}
	
	/**
	 * populates collections pertaining to the persistent objects (in this case, rules) from another set that
	 * has the rules, original assigned object names, and property keys for each assigned object type
	 */
	@SuppressWarnings ("unchecked")
	private void populateAssignedObjectCollections(
	List<? extends PersistentObject<?>> objectList, Map<Integer,CollectionBean> assignedObjectBeanMap, List<CollectionBean> assignedObjectBeanList, String assignedString, String propertyKey) {
		// Passes every element to the single-object overload with the same label and ID property
		// name.
		for (PersistentObject<?> persistentObject : objectList) {
			populateAssignedObjectCollections(persistentObject,assignedObjectBeanMap,assignedObjectBeanList,assignedString,propertyKey);
		}
	}
	
	@SuppressWarnings ("unchecked")
	private void populateAssignedObjectCollections(
	PersistentObject<?> persistentObject, Map<Integer,CollectionBean> assignedObjectBeanMap, List<CollectionBean> assignedObjectBeanList, String assignedString, String propertyKey) {
		// Merges by ID: propertyKey names the ID property, such as "PacketFilterID". The first
		// occurrence creates a bean whose label list holds the current label and appends it to the
		// ordered list; later occurrences only add their label. Example: packet filter 12 assigned
		// to the host and to one interface ends as one bean with two labels.
		if (!assignedObjectBeanMap.containsKey(persistentObject.getPropertyAsInteger(propertyKey))) { 
			ArrayList<StringBean> assignedStringList = new ArrayList<StringBean>();
			assignedStringList.add(new StringBean(assignedString, assignedString));
			CollectionBean assignedObjectBean = new CollectionBean(persistentObject, assignedStringList);
			assignedObjectBeanMap.put(persistentObject.getPropertyAsInteger(propertyKey),assignedObjectBean);
			assignedObjectBeanList.add(assignedObjectBean);
		} else {
			assignedObjectBeanMap.get(persistentObject.getPropertyAsInteger(propertyKey)).addToCollection(new StringBean(assignedString, assignedString));
		}
	}
}
