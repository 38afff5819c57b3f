/*
 * Defines a warning alert for maintenance mode that is linked to hosts and cannot be dismissed.
 * Its current-check reads the hosts that the module data loaded with trusted update state 1 or 4.
 * It marks the alert current when there is at least one such host and reports each one's host ID.
 */
package com.pelsavio.ds.appcontrol.alerts;

import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class AlertTypeAppControlMaintenanceModeActive extends
		AlertTypeAppControl {

	public String getKey() {
		return "all.alertTypes.appControlMaintanaceModeActive";
	}

	public Severity getSeverity() {
		return Severity.WARNING;
	}

	@Override
	public boolean isLinkedToHosts() {
		return true;
	}
	
	/**
	 * Returns false, and setExtensionPoints below registers only a current-check with no dismissal
	 * handler.
	 */
	public boolean isDismissible() {
		return false;
	}
	@Override
	public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
		AppControlApplicationMaintenanceModeActiveAlertExtensionPoints extensionPoints = new AppControlApplicationMaintenanceModeActiveAlertExtensionPoints();
		alertProcessingAlgorithm.setIsCurrentExtensionPoint(extensionPoints);
	}

	protected static class AppControlApplicationMaintenanceModeActiveAlertExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {
		public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer tag, IAlertDataShared alertDataShared, IAlertData moduleAlertData,
				IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession con)
		throws Exception {
			IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();
			// The module data is cast to AlertDataAppControlAlerts to reach the hosts list filled
			// by its loadData.
			List<AppControlHost> maintenanceModeActiveHosts = ((AlertDataAppControlAlerts) moduleAlertData).getMaintenanceModeActiveHosts();
			// A null or empty list leaves isAlertCurrent unset and adds no host IDs.
			if (maintenanceModeActiveHosts != null && !maintenanceModeActiveHosts.isEmpty()) {
				returnData.isAlertCurrent = true;
				for (AppControlHost host : maintenanceModeActiveHosts)
					returnData.currentHostIDs.add(host.getHostID());
			}
			return returnData;
		}
	}
}
