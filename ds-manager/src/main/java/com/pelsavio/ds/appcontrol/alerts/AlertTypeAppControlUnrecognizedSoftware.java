/*
 * Defines a warning-level, host-linked, non-dismissible app control alert type whose processing
 * algorithm decides currency through a nested extension point. When isCurrent is called, the
 * module data is cast to the app control alert data and each host ID it reports for unrecognized
 * software is collected, marking the alert current once any host appears.
 */
package com.pelsavio.ds.appcontrol.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class AlertTypeAppControlUnrecognizedSoftware extends AlertTypeAppControl {

	@Override
	public String getKey() {
		return "all.alertTypes.appControlUnrecognizedSoftware";
	}

	@Override
	public AbstractAlertType.Severity getSeverity() {
		return AbstractAlertType.Severity.WARNING;
	}

	@Override
	public boolean isLinkedToHosts() {
		return true;
	}

	@Override
	public boolean isDismissible() {
		return false;
	}


	@Override
	public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
		AppControlApplicationUnsolvedDriftAlertExtensionPoints isCurrentExtensionPoint = new AppControlApplicationUnsolvedDriftAlertExtensionPoints();
		// Only the IsCurrent extension point is set here.
		alertProcessingAlgorithm.setIsCurrentExtensionPoint(isCurrentExtensionPoint);
	}

	/**
	 * The IsCurrent extension point for unsolved drift alerts
	 *
	 */
	protected static class AppControlApplicationUnsolvedDriftAlertExtensionPoints implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {


		@Override
		public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData1, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession connection) throws Exception {
			IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

			// A module data object of another type throws ClassCastException here, while null
			// passes the cast and is handled below.
			AlertDataAppControlAlerts appControlUnresolvedDriftAlerts = (AlertDataAppControlAlerts)moduleData1;

			if(appControlUnresolvedDriftAlerts != null) {
				// An empty list leaves returnData as constructed; for hosts 4 and 9, the flag
				// becomes true and currentHostIDs holds 4 then 9.
				for(Integer hostID : appControlUnresolvedDriftAlerts.getUnrecognizedSoftwareHostID()) {
					returnData.isAlertCurrent = true;
					returnData.currentHostIDs.add(hostID);
				}
			}

			return returnData;
		}
	}

}
