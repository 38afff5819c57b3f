/*
 * Carries four host counts (critical, online, unmanage, warning) as the JAXB root
 * "HostStatusSummary", bound through its getter/setter pairs.
 */
package com.pelsavio.ds.platform.rest.object.util;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "HostStatusSummary")
public class HostStatusSummaryElement {
	
	/**
	 * Primitive ints default to 0, so an unset count looks the same as a real zero, and all four
	 * counts are always marshalled.
	 */
	private int criticalHosts;
	private int onlineHosts;
	private int unmanageHosts;
	private int warningHosts;
	
	/**
	 * JAXB needs this no-arg constructor to create the object when unmarshalling; every count
	 * starts at 0.
	 */
	public HostStatusSummaryElement() {
	}
	
	/**
	 * Arguments are positional and all int, so a swapped order still compiles; the order is
	 * critical, online, unmanage, warning.
	 */
	public HostStatusSummaryElement(int criticalHosts, int onlineHosts,
			int unmanageHosts, int warningHosts) {
		super();
		this.criticalHosts = criticalHosts;
		this.onlineHosts = onlineHosts;
		this.unmanageHosts = unmanageHosts;
		this.warningHosts = warningHosts;
	}
	
	public int getCriticalHosts() {
		return criticalHosts;
	}
	public void setCriticalHosts(int criticalHosts) {
		this.criticalHosts = criticalHosts;
	}
	public int getOnlineHosts() {
		return onlineHosts;
	}
	public void setOnlineHosts(int onlineHosts) {
		this.onlineHosts = onlineHosts;
	}
	public int getUnmanageHosts() {
		return unmanageHosts;
	}
	public void setUnmanageHosts(int unmanageHosts) {
		this.unmanageHosts = unmanageHosts;
	}
	public int getWarningHosts() {
		return warningHosts;
	}
	public void setWarningHosts(int warningHosts) {
		this.warningHosts = warningHosts;
	}
}
