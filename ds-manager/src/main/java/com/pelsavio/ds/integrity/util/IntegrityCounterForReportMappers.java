/*
 * Registers a report mapper that gives every CounterIntegrityRule counter the integrity monitoring
 * icon from the plugin's namespace.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.Counter;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.AssetPath;

public class IntegrityCounterForReportMappers {

    public static class CounterIntegrityRuleMapper extends ReportUtilities.CounterForReportMapper {
        /**
         * Built once per class and shared by all calls.
         */
        private static final AssetPath ASSET_PATH = new AssetPath(IntegrityPluginConstants.NAMESPACE,
                "images/icons/integrity_monitoring.svg");

        @Override
        public Class<CounterIntegrityRule> getForClass() {
            return CounterIntegrityRule.class;
        }

        @Override
        public AssetPath getIcon(Counter counter) {
            return ASSET_PATH;
        }
    }
}
