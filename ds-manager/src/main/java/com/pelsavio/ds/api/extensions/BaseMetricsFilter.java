package com.pelsavio.ds.api.extensions;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;

abstract public class BaseMetricsFilter {
	/**
	 * URI prefixes for which no metrics are captured
	 */
	private static String[] ignoredPrefixArray = { "/statusbar", "/newsfeed", "/session" };

	/**
	 * Checks if metrics are enabled for the given URI path
	 */
	public static boolean checkIfMetricsRequired(final String uriPath){
		if (Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.apiMetricsEnabled) == false) {
			return false;
		}

		// This is a prefix match, so paths such as "/sessions" or "/statusbar/x" are skipped too.
		for (String prefix : ignoredPrefixArray) {
			if (uriPath.startsWith(prefix)) {
				return false;
			}
		}

		return true;
	}

}
