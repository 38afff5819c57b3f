package com.pelsavio.ds.reports.recommendationsummary;

/**
 * One recommended rule or filter in the recommendation summary report: its name and whether it is
 * assigned to the computer.
 */
public class FilterBean {
	private String name;
	private boolean assigned;

	public FilterBean(String name, boolean assigned) {
		this.name = name;
		this.assigned = assigned;
	}

	public String getName() {
		return name;
	}

	public boolean getAssigned() {
		return assigned;
	}
}
