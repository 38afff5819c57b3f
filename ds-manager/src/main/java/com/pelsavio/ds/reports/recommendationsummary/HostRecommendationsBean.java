/*
 * Groups, for one host, its connection types (each with its IPS filters) alongside its integrity
 * and log inspection rule lists, all set once at construction with no setters.
 */
package com.pelsavio.ds.reports.recommendationsummary;

import java.util.List;

public class HostRecommendationsBean {
	private String hostName;
	private List<ConnectionTypeBean> connectionTypes;
	private List<FilterBean> integrityRules;
	private List<FilterBean> logInspectionRules;
	
	/**
	 * The lists are stored by reference, so later changes to the caller's lists show through the
	 * getters.
	 */
	public HostRecommendationsBean(String hostName, List<ConnectionTypeBean> connectionTypes, List<FilterBean> integrityRules, List<FilterBean> logInspectionRules) {
		this.hostName = hostName;
		this.connectionTypes = connectionTypes;
		this.integrityRules = integrityRules;
		this.logInspectionRules = logInspectionRules;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public List<ConnectionTypeBean> getConnectionTypes() {
		return connectionTypes;
	}
	
	public List<FilterBean> getIntegrityRules() {
		return integrityRules;
	}
	
	public List<FilterBean> getLogInspectionRules() {
		return logInspectionRules;
	}
}
