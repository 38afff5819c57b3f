/*
 * Defines the dismissible, host-linked warning alert raised when app-control has blocked an
 * application. One extension-point object serves as both the current-check and the dismissal
 * handler. The check marks the alert current for the host of every stored block alert in the
 * loaded module data. Dismissing for a host deletes that host's stored block alerts, so the next
 * load no longer reports it.
 */
package com.pelsavio.ds.appcontrol.alerts;

import com.pelsavio.ds.appcontrol.db.AppControlBlockAlert;
import com.pelsavio.ds.appcontrol.db.AppControlBlockAlertPeer;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class AlertTypeAppControlApplicationBlocked extends
		AlertTypeAppControl {

	public String getKey() {
		return "all.alertTypes.appControlApplicationBlocked";
	}

	public Severity getSeverity() {
		return Severity.WARNING;
	}

	@Override
	public boolean isDismissible() {
		return true;
	}

	@Override
	public boolean isLinkedToHosts() {
		return true;
	}

	@Override
	public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
		AppControlApplicationBlockedAlertExtensionPoints extensionPoints = new AppControlApplicationBlockedAlertExtensionPoints();
		alertProcessingAlgorithm.setIsCurrentExtensionPoint(extensionPoints);
		alertProcessingAlgorithm.setDismissForAlertHostsExtensionPoint(extensionPoints);
	}

	protected static class AppControlApplicationBlockedAlertExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer>, IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint {
		public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer tag, IAlertDataShared alertDataShared, IAlertData moduleAlertData,
				IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession con)
		throws Exception {
			IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();
			AlertDataAppControlAlerts appControlBlockAlerts = (AlertDataAppControlAlerts) moduleAlertData;
			// Null module data leaves the return data as constructed, with isAlertCurrent never
			// set here.
			if (appControlBlockAlerts != null) {
				// Each stored block alert sets the flag and adds its host ID once per alert. With
				// no block alerts the loop body never runs.
				for (AppControlBlockAlert alert : appControlBlockAlerts.getAppControlBlockAlerts()){
					returnData.isAlertCurrent = true;
					returnData.currentHostIDs.add(alert.getHostID());
				}
			}
			return returnData;
		}

		public void dismissForAlertHosts(IAlert2Host alert2Host,
				IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alert2Hosts, boolean updateAlertsWhenDone,
				TNSession con) throws SQLException {
			// Deletes every block alert row for the dismissed host, not just one; the other hosts
			// in alert2Hosts and the update flag play no part here.
			AppControlBlockAlertPeer.doDelete(AppControlBlockAlert.HOSTID.eq(alert2Host.getHostID()), con);
		}
	}

}
