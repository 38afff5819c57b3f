/*
 * Critical, host-linked alert type for a required reboot, named by its message key, without
 * extension points.
 */
package com.pelsavio.ds.appcontrol.alerts;

public class AlertTypeAppControlRebootRequired extends
		AlertTypeAppControl {

	public String getKey() {
		return "all.alertTypes.appControlRebootRequired";
	}

	public Severity getSeverity() {
		return Severity.CRITICAL;
	}

	@Override
	public boolean isLinkedToHosts() {
		return true;
	}

}
