/*
 * Pairs a security profile's name, held as the inherited Counter text, with its list of per-host
 * recommendation beans.
 */
package com.pelsavio.ds.reports.recommendationsummary;

import com.dranotix.manager.core.util.Counter;

import java.util.List;
import java.util.Locale;

public class SecurityProfileRecommendationsBean extends Counter {

	private List<HostRecommendationsBean> hostBeans;

	public SecurityProfileRecommendationsBean(String securityProfileName,
			List<HostRecommendationsBean> hostBeans, Locale locale) {
		super(locale);
		this.setText(securityProfileName);
		// Keeps the caller's list reference without copying or a null check, so getHostBeans
		// returns that same list.
		this.hostBeans = hostBeans;
	}

	public List<HostRecommendationsBean> getHostBeans() {
		return hostBeans;
	}
}
