/*
 * Bundles an error alert count and a warning alert count with a HostStatusSummaryElement, which
 * JAXB marshals as a StatusSummary root through the getter and setter pairs.
 */
package com.pelsavio.ds.platform.rest.object.util;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StatusSummary")
public class StatusSummaryElement {
	private int alertErrorNum;
	private int alertWarningNum;
	private HostStatusSummaryElement hostStatusSummary;
	
	/**
	 * JAXB needs this no-argument constructor; both counts start at 0 and the host summary at
	 * null.
	 */
	public StatusSummaryElement(){}
	
	/**
	 * The host summary reference is stored as given, and null is accepted.
	 */
	public StatusSummaryElement(int alertErrorNum, int alertWarningNum,HostStatusSummaryElement hostStatusSummary){
		this.alertErrorNum = alertErrorNum;
		this.alertWarningNum = alertWarningNum;
		this.hostStatusSummary = hostStatusSummary;
	}
	
	public int getAlertErrorNum() {
		return alertErrorNum;
	}
	public void setAlertErrorNum(int alertErrorNum) {
		this.alertErrorNum = alertErrorNum;
	}
	public int getAlertWarningNum() {
		return alertWarningNum;
	}
	public void setAlertWarningNum(int alertWarningNum) {
		this.alertWarningNum = alertWarningNum;
	}
	public HostStatusSummaryElement getHostStatusSummary() {
		return hostStatusSummary;
	}
	public void setHostStatusSummary(HostStatusSummaryElement hostStatusSummary) {
		this.hostStatusSummary = hostStatusSummary;
	}

}
