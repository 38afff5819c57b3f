package com.dranotix.manager.core.reports;

import java.util.Map;

/**
 * A module's part of a report: the template parameters (values, lists of beans, graph images)
 * it computes for the report's filters.
 */
public abstract class AbstractReportDataProvider
{
    /** Makes the module's provider for one report (a new one for each report generated). */
    public abstract static class AbstractReportDataProviderFactory
    {
        private final String reportName;

        protected AbstractReportDataProviderFactory(String reportName)
        {
            this.reportName = reportName;
        }

        /** The report the provider feeds. */
        public String getReportName()
        {
            return reportName;
        }

        public abstract AbstractReportDataProvider createReportDataProvider();
    }

    /** The parameters for the report (the report's filters and connection come from it). */
    public abstract Map<String, Object> getReportData(Report report) throws Exception;
}
