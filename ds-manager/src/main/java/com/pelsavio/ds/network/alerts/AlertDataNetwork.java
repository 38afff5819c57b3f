/*
 * Preloads in one loadData pass the network objects that alert processing reads. That covers all
 * light packet filters, payload filters (also indexed by ID), connection types, alert links,
 * overrides and counter matches. It also loads the host and security-profile assignments of
 * payload filters marked RequiresConfiguration. Getters and setters expose these lists, and
 * getSummaryDetailSets pairs the three object lists with adapter links, optionally re-reading the
 * links first. Until loadData runs, most lists are empty and the two override lists are null.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.Alert2Network;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.CounterMatchNetwork;
import com.pelsavio.ds.network.db.CounterMatchNetworkPeer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightConnectionTypePeer;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilterPeer;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertDataNetwork implements IAlertData {

	protected static final Log log = LogFactory.getLog(AlertDataNetwork.class);

	/**
	 * The fields start as empty lists so getters return non-null values before loadData, except
	 * the two override lists below.
	 */
	List<LightPacketFilter> packetFilters = new ArrayList<LightPacketFilter>();
	List<LightPayloadFilter2> payloadFilters = new ArrayList<LightPayloadFilter2>();
	List<LightConnectionType> connectionTypes = new ArrayList<LightConnectionType>();
	List<Alert2Network> alert2Networks = new ArrayList<Alert2Network>();
	List<HostPayloadFilter2> hostPayloadFilters = new ArrayList<HostPayloadFilter2>();
	List<SecurityProfilePayloadFilter2> securityProfilePayloadFilters = new ArrayList<SecurityProfilePayloadFilter2>();
	/**
	 * Stays null until loadData or the setter assigns it, unlike the other lists.
	 */
	List<ConnectionTypeOverride> connectionTypeOverrides = null;
	List<PayloadFilter2Override> payloadFilterOverrides = null;
	/**
	 * Filled only by loadData; setPayloadFilters does not change it, so the map and the list must
	 * be set together to stay in step.
	 */
	Map<Integer, LightPayloadFilter2> mapPayloadFilterIDToPayloadFilter = new HashMap<Integer, LightPayloadFilter2>();
	List<CounterMatchNetwork> counterMatches = new ArrayList<CounterMatchNetwork>();

	public void loadData(IAlertDataShared sharedData, TNSession connection) throws SQLException {
		// One Criteria is reused for every query; each clear() resets it so the conditions of one
		// select never carry into the next.
		Criteria crit = new Criteria();
		
		crit.clear();
		// With an empty criteria the select returns every row of the view.
		packetFilters = LightPacketFilterPeer.doSelect(crit, connection);
		
		crit.clear();
		payloadFilters = LightPayloadFilter2Peer.doSelect(crit, connection);
		for(LightPayloadFilter2 filter : payloadFilters){
		    // If two filters shared an ID, the later one would replace the earlier in the map.
		    mapPayloadFilterIDToPayloadFilter.put(filter.getPayloadFilter2ID(), filter);
		}
		
		crit.clear();
		connectionTypes = LightConnectionTypePeer.doSelect(crit, connection);
		
		// A subselect of the IDs of payload filters with RequiresConfiguration set; it is built
		// once, used in two queries, and runs inside them, so no ID list is fetched here.
		Select payloadIDsRequiringConfiguration = Select.SelectHelper.create("payloadfilter2s", "PayloadFilter2ID", new Where("RequiresConfiguration", true));
		crit.clear();
		crit.where("PayloadFilter2ID", Where.IN, payloadIDsRequiringConfiguration);
		// Loads only host assignments of payload filters that require configuration.
		hostPayloadFilters = HostPayloadFilter2Peer.doSelect(crit, connection);
		
		crit.clear();
		alert2Networks = Alert2NetworkPeer.doSelect(crit, connection);

		crit.clear();
		Where where1 = new Where("PayloadFilter2ID", Where.IN, payloadIDsRequiringConfiguration);
		
		// Distinct non-null security profile IDs taken from hosts, meaning profiles assigned to at
		// least one host.
		Select secProfileIDsRequiringConfiguration = Select.SelectHelper.create("hosts", "SecurityProfileID", new Criteria(new Where("SecurityProfileID",Where.IS_NOT_NULL)).setDistinct());
		Where where2 = new Where("SecurityProfileID", Where.IN, secProfileIDsRequiringConfiguration);
		
		// Keeps security-profile assignments only when the filter requires configuration and the
		// profile is used by some host.
		crit.where(where1, Where.AND, where2);			
		securityProfilePayloadFilters = SecurityProfilePayloadFilter2Peer.doSelect(crit, connection);
		
		crit.clear();
		connectionTypeOverrides = ConnectionTypeOverridePeer.doSelect(crit, connection);

		crit.clear();
		payloadFilterOverrides = PayloadFilter2OverridePeer.doSelect(crit, connection);
		
		crit.clear();
		// Counter matches are loaded in full, with no condition.
		counterMatches = CounterMatchNetworkPeer.doSelect(crit, connection);
		
	}

	public List<LightPacketFilter> getPacketFilters() {
		return packetFilters;
	}

	public void setPacketFilters(List<LightPacketFilter> packetFilters) {
		this.packetFilters = packetFilters;
	}

	public List<LightPayloadFilter2> getPayloadFilters() {
		return payloadFilters;
	}

	public void setPayloadFilters(List<LightPayloadFilter2> payloadFilters) {
		this.payloadFilters = payloadFilters;
	}

	public List<LightConnectionType> getConnectionTypes() {
		return connectionTypes;
	}

	public void setConnectionTypes(List<LightConnectionType> connectionTypes) {
		this.connectionTypes = connectionTypes;
	}

	public List<HostPayloadFilter2> getHostPayloadFilters() {
		return hostPayloadFilters;
	}

	public void setHostPayloadFilters(List<HostPayloadFilter2> hostPayloadFilters) {
		this.hostPayloadFilters = hostPayloadFilters;
	}

	public List<SecurityProfilePayloadFilter2> getSecurityProfilePayloadFilters() {
		return securityProfilePayloadFilters;
	}

	public void setSecurityProfilePayloadFilters(
			List<SecurityProfilePayloadFilter2> securityProfilePayloadFilters) {
		this.securityProfilePayloadFilters = securityProfilePayloadFilters;
	}

	public List<ConnectionTypeOverride> getConnectionTypeOverrides() {
		return connectionTypeOverrides;
	}

	public void setConnectionTypeOverrides(
	        List<ConnectionTypeOverride> connectionTypeOverrides) {
		this.connectionTypeOverrides = connectionTypeOverrides;
	}

	public List<PayloadFilter2Override> getPayloadFilterOverrides() {
		return payloadFilterOverrides;
	}

	public void setPayloadFilterOverrides(
	        List<PayloadFilter2Override> payloadFilterOverrides) {
		this.payloadFilterOverrides = payloadFilterOverrides;
	}

	public Map<Integer, LightPayloadFilter2> getMapPayloadFilterIDToPayloadFilter() {
		return mapPayloadFilterIDToPayloadFilter;
	}

	public void setMapPayloadFilterIDToPayloadFilter(
	        Map<Integer, LightPayloadFilter2> mapPayloadFilterIDToPayloadFilter) {
		this.mapPayloadFilterIDToPayloadFilter = mapPayloadFilterIDToPayloadFilter;
	}

	/**
	 * Builds the three sets from the preloaded object lists and the current links.
	 */
	public List<SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks,TNSession connection) {
		if (reloadLinks) {
			try {
				// On any failure the error is logged and the previous alert2Networks is kept, so
				// the sets are built from the older links instead of an exception reaching the
				// caller.
				alert2Networks = Alert2NetworkPeer.doSelect(new Criteria(),connection);
			} catch (Exception ex) {
				log.error("Unable to reload summary detail sets: ", ex);
			}
		}

		List<IAlertData.SummaryDetailSet> returnList = new ArrayList<IAlertData.SummaryDetailSet>();
		// Uses the same order as AlertDataFactoryNetwork: packet filters, payload filters,
		// connection types.
		returnList.add(new IAlertData.SummaryDetailSet(this.packetFilters ,Alert2NetworkPeer.getLinkedToPacketFilterAdapters(alert2Networks)));
		returnList.add(new IAlertData.SummaryDetailSet(this.payloadFilters,Alert2NetworkPeer.getLinkedToPayloadFilter2Adapters(alert2Networks)));
		returnList.add(new IAlertData.SummaryDetailSet(this.connectionTypes,Alert2NetworkPeer.getLinkedToConnectionTypeAdapters(alert2Networks)));
		return returnList;
	}

	public List<com.pelsavio.ds.network.db.CounterMatchNetwork> getCounterMatches() {
		return counterMatches;
	}
}
