/*
 * Declares the log inspection engine offline alert type, with critical severity, linked to hosts,
 * and its text looked up by key; everything else comes from inherited behaviour.
 */
package com.pelsavio.ds.loginspection.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

public class AlertTypeLogInspectionEngineOffline extends AlertTypeLogInspection {

    /**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getKey()
	 */
	@Override
	public String getKey() {
		return "all.alertTypes.logInspectionEngineOffline";
	}

	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#getSeverity()
	 */
	@Override
	public AbstractAlertType.Severity getSeverity() {
		return AbstractAlertType.Severity.CRITICAL;
	}

	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.AbstractAlertType#isLinkedToHosts()
	 */
	@Override
	public boolean isLinkedToHosts() {
		return true;
	}

}
