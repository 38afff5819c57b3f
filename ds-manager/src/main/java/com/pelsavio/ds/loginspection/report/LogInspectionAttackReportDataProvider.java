package com.pelsavio.ds.loginspection.report;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.reports.AbstractReportDataProvider;
import com.dranotix.manager.core.reports.Report;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies parameters to the report registered under "AttackReport".
 */
public class LogInspectionAttackReportDataProvider extends AbstractReportDataProvider {

    public static class LogInspectionAttackReportDataProviderFactory extends AbstractReportDataProviderFactory {
        public LogInspectionAttackReportDataProviderFactory() {
            super("AttackReport");
        }

        @Override
        public LogInspectionAttackReportDataProvider createReportDataProvider() {
            return new LogInspectionAttackReportDataProvider();
        }
    }

    private Report report = null;

    public LogInspectionAttackReportDataProvider() {
        super();
    }

    /**
     * Both flags come from the same LI licensing check, which honours the user's choice to hide
     * unlicensed modules. They always hold the same value.
     */
    @Override
    public Map<String, Object> getReportData(Report targetReport) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The report is kept in a field and replaced on every call.
        this.report = targetReport;
        // licensing
        boolean bVisible = ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, report.isUserChooseToHideUnlicensedModules(),
            report.getConnection().getContext());
        parameters.put("isLIVisible", new Boolean(bVisible));
        bVisible = ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, report.isUserChooseToHideUnlicensedModules(),
            report.getConnection().getContext());
        parameters.put("isLogInspectionVisible", new Boolean(bVisible));
        return parameters;
    }

}
