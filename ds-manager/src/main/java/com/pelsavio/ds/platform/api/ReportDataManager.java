/*
 * Forwards report data provider factories to ReportData, scoped by this platform's namespace.
 * deregisterAll removes every factory registered under that namespace in one call.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.ReportData;

/**
 * Report Data functions
 */
public class ReportDataManager extends AbstractManager {

    public ReportDataManager(Platform platform) {
        super(platform);
    }

    /**
     * Register a factory which can create an AbstractReportDataProvider
     */
    public void registerReportDataProviderFactory(AbstractReportDataProvider.AbstractReportDataProviderFactory reportDataProvider) {
        ReportData.registerReportDataProviderFactory(platform.getNamespace(), reportDataProvider);
    }

    @Override
    public void deregisterAll() {
        // Removes all factories for this namespace at once, so individual factories need no
        // separate deregistration.
        ReportData.deregisterAllReportDataProviderFactories(platform.getNamespace());
    }

}
