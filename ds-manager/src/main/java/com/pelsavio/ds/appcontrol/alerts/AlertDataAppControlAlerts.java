/*
 * Gathers in one pass the app-control data that the alert types read when deciding whether their
 * alerts are current. loadData fills three things: the stored block alerts, the hosts in trusted
 * update state 1 or 4, and a set of host IDs that have unreviewed inventory changes or a drift
 * limit state of 2. The getters return these same collections, not copies. getSummaryDetailSets
 * can reload the data but always returns an empty list.
 */
package com.pelsavio.ds.appcontrol.alerts;

import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.appcontrol.db.AppControlBlockAlert;
import com.pelsavio.ds.appcontrol.db.AppControlBlockAlertPeer;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChange;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertDataAppControlAlerts implements IAlertData {
	protected final static Log log = LogFactory
	.getLog(AlertDataAppControlAlerts.class);

	List<AppControlBlockAlert> appControlBlockAlerts = new ArrayList<AppControlBlockAlert>();
	List<AppControlInventoryChange> appControlUnrecognizedSoftware = new ArrayList<AppControlInventoryChange>();
	Set<Integer> unrecognizedSoftwareHostIDs = new HashSet<Integer>();
	List<AppControlHost> maintenanceModeActiveHosts = new ArrayList<AppControlHost>();
	
	public void loadData(IAlertDataShared sharedData, TNSession con) throws SQLException {
		loadData(con);
	}

	private void loadData(TNSession con) throws SQLException {
		// An empty Criteria selects every stored block alert row.
		appControlBlockAlerts = AppControlBlockAlertPeer.doSelect(new Criteria(), con);
		// Only HostID is populated, and rows are distinct, so each element stands for one host
		// with at least one unreviewed change rather than a full change record.
		appControlUnrecognizedSoftware = AppControlInventoryChangePeer.doSelect(
				AppControlInventoryChange.REVIEWED.eq(false).criteria().addPropertyToPopulate("HostID").setDistinct(), con);
		
		maintenanceModeActiveHosts = AppControlHostPeer.doSelect(AppControlHost.TRUSTED_UPDATE_STATE.in(new Integer[] { 1, 4 }), con);
		
		// Clearing first stops IDs from an earlier load from lingering after a reload. The set
		// then merges both sources, so a host with unreviewed changes and exceeded drift appears
		// once.
		unrecognizedSoftwareHostIDs.clear();
		for (AppControlInventoryChange inventoryChanges : appControlUnrecognizedSoftware) {
			unrecognizedSoftwareHostIDs.add(inventoryChanges.getHostID());
		}
		
		//get any hosts where drift state is exceeded
		List <AppControlHost> driftStateExceeded = AppControlHostPeer.doSelect(
				AppControlHost.DRIFT_LIMIT_STATE.eq(2).criteria().addPropertiesToPopulate(new String[] { "HostID" }).setDistinct(), con);
		for (AppControlHost acHost : driftStateExceeded) {
			unrecognizedSoftwareHostIDs.add(acHost.getHostID());
		}
	}

	public List<SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks, TNSession con) {
		if (reloadLinks) {
			try {
				loadData(con);
			} catch (SQLException ex) {
				// The failure is logged without the exception. Fields keep the results of
				// whichever queries finished before the failure, so the lists can mix old and new
				// data.
				log.error("Unable to reload summary detail sets");
			}
		}
		return new ArrayList<SummaryDetailSet>();

	}

	public List<AppControlBlockAlert> getAppControlBlockAlerts() {
		return appControlBlockAlerts;
	}

	public Set<Integer> getUnrecognizedSoftwareHostID() {
		return unrecognizedSoftwareHostIDs;
	}

	public List<AppControlHost> getMaintenanceModeActiveHosts() {
		return maintenanceModeActiveHosts;
	}

}
