/*
 * Holds one connection type's name, its assigned and recommended flags, and the IPS filters
 * gathered for it, kept sorted by filter name.
 */
package com.pelsavio.ds.reports.recommendationsummary;

import java.util.Set;
import java.util.TreeSet;

public class ConnectionTypeBean {
	private String connectionTypeName;
	private boolean assigned;
	private boolean recommended;
	/**
	 * Ordered by filter name alone, so adding a filter whose name matches one already held leaves
	 * the set unchanged.
	 */
	private TreeSet<FilterBean> ipsFilters = new TreeSet<FilterBean>((o1, o2) -> o1.getName().compareTo(o2.getName()));
	
	public ConnectionTypeBean(String name, boolean assigned, boolean recommended) {
		this.connectionTypeName = name;
		this.assigned = assigned;
		this.recommended = recommended;
	}
	
	public String getConnectionTypeName() {
		return connectionTypeName;
	}
	
	public Set<FilterBean> getIpsFilters() {
		return ipsFilters;
	}
	
	public boolean getAssigned() {
		return assigned;
	}
	
	public boolean getRecommended() {
		return recommended;
	}
	
	public void addIPSFilter(FilterBean ipsFilter) {
		ipsFilters.add(ipsFilter);
	}
}
