/*
 * Supplies parameters for the report named "AttackReport", and the nested factory registers and
 * builds the provider under that name. getReportData records the target report and returns a map
 * with two Boolean visibility flags. Both flags come from the IM licensing check, using the
 * report's hide-unlicensed preference and its connection's context.
 */
package com.pelsavio.ds.integrity.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;

import java.util.HashMap;
import java.util.Map;

public class IntegrityAttackReportDataProvider extends AbstractReportDataProvider {

    /**
     * The name passed to super is the report this provider serves.
     */
    public static class IntegrityAttackReportDataProviderFactory extends AbstractReportDataProviderFactory {
        public IntegrityAttackReportDataProviderFactory() {
            super("AttackReport");
        }

        @Override
        public IntegrityAttackReportDataProvider createReportDataProvider() {
            return new IntegrityAttackReportDataProvider();
        }
    }

    /**
     * Overwritten on every getReportData call, so it holds the last report processed.
     */
    private Report report = null;

    public IntegrityAttackReportDataProvider() {
        super();
    }

    @Override
    public Map<String, Object> getReportData(Report targetReport) throws Exception {
        // A new map per call, so callers never share parameter maps.
        Map<String, Object> parameters = new HashMap<String, Object>();
        this.report = targetReport;
        // licensing
        boolean bVisible = ManagerGlobals.isVisible(IntegrityPluginConstants.IM, report.isUserChooseToHideUnlicensedModules(),
            report.getConnection().getContext());
        // Each flag is boxed into a Boolean under its own key.
        parameters.put("isIMVisible", new Boolean(bVisible));
        bVisible = ManagerGlobals.isVisible(IntegrityPluginConstants.IM, report.isUserChooseToHideUnlicensedModules(),
            report.getConnection().getContext());
        parameters.put("isIntegrityVisible", new Boolean(bVisible));
        return parameters;
    }

}
