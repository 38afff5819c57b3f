/*
 * Tells the report code how to show CounterLogInspectionRule counters: getForClass names that
 * class, and getIcon returns one fixed log inspection icon asset.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.Counter;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.AssetPath;

public class LogInspectionCounterForReportMappers {
	/**
	 * Handles CounterLogInspectionRule
	 */
	public static class CounterLogInspectionRuleMapper extends
			ReportUtilities.CounterForReportMapper {
		private static final AssetPath ASSET_PATH = new AssetPath(
				LogInspectionPluginConstants.NAMESPACE,
				"images/icons/log_inspection.svg");

		@Override
		public Class<CounterLogInspectionRule> getForClass() {
			return CounterLogInspectionRule.class;
		}

		/**
		 * The counter argument is ignored, so every rule counter gets the same icon.
		 */
		@Override
		public AssetPath getIcon(Counter counter) {
			return ASSET_PATH;
		}
	}
}
