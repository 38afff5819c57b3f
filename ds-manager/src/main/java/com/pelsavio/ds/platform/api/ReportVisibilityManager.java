/*
 * Forwards report visibility testers to the shared ReportVisibility registry, filed under the
 * owning platform's namespace, so that deregisterAll can later drop everything this platform added
 * in one call.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.reports.AbstractReportVisibilityTester;
import com.dranotix.manager.core.reports.ReportVisibility;
import com.dranotix.manager.core.reports.ReportVisibilityRegistrationException;

public class ReportVisibilityManager extends AbstractManager {
    public ReportVisibilityManager(Platform p) {
        super(p);
    }

    /**
     * Nothing is recorded locally, and a rejected tester surfaces as
     * ReportVisibilityRegistrationException from the registry.
     */
    public void registerReportVisibilityTester(AbstractReportVisibilityTester t) throws ReportVisibilityRegistrationException {
        ReportVisibility.registerReportVisibilityTester(this.platform.getNamespace(), t);
    }

    /**
     * Clears the report visibility testers registered under this platform's namespace.
     */
    public void deregisterAll() {
        ReportVisibility.deregisterAllReportVisibilityTesters(this.platform.getNamespace());
    }
}
