/*
 * Defines the container control alert type keyed "all.alertTypes.cctrlAuthzPluginNotInstalled",
 * with critical severity and linked to hosts.
 */
package com.pelsavio.ds.containercontrol.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

public class AlertTypeCCtrlAuthzPluginNotInstalled extends AlertTypeContainerControl {

	@Override
	public String getKey() {
		return "all.alertTypes.cctrlAuthzPluginNotInstalled";
	}

	@Override
	public AbstractAlertType.Severity getSeverity() {
		return AbstractAlertType.Severity.CRITICAL;
	}

	@Override
	public boolean isLinkedToHosts() {
		return true;
	}
}
