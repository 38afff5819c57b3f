/*
 * Adds a LOGINSPECTION entry to a feature summary list. On a secondary connection it records how
 * many hosts are protected by the module. It sums log inspection counters for the current time
 * filter and for the preceding window, so the two totals can be compared. When the module is not
 * visible, the protected count is -1 and the event totals are left unset. Any exception is logged
 * and no entry is added, and the connection is always closed.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.FeatureSummaryDetail;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.webservice.util.AbstractFeatureSummaryHandler;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterUtilities;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionFeatureSummaryHandler extends AbstractFeatureSummaryHandler {
    private static final Log log = LogFactory.getLog(LogInspectionFeatureSummaryHandler.class);

    public void featureSummaryCallback(List<FeatureSummaryDetail> featureSummaryDetails, HostFilter hostFilter, TimeFilter timeFilter, TagFilter tagFilter, List<HostGroup> hostGroups, boolean hideUnlicensedModules, Context context) {
        TNConnection conn = null;
        FeatureSummaryDetail featureSummaryDetail = new FeatureSummaryDetail();
        try {
            conn = context.beginConnection(Context.suggestSecondaryConnectionName());
            featureSummaryDetail.setFeatureName("LOGINSPECTION");

            if(!ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModules, context)) {
                // Using -1 rather than 0 keeps a hidden module distinguishable from one that
                // protects no hosts.
                featureSummaryDetail.setProtectedComputerNum(-1L);
            } else {
                featureSummaryDetail.setProtectedComputerNum(HostUtilities.getHostProtectionSummary(hostFilter, hostGroups, conn, LogInspectionPluginConstants.LI).getProtected());
                featureSummaryDetail.setTotalEventNum(LogInspectionCounterUtilities.getCounterLogInspectionSum(timeFilter, hostFilter, tagFilter, conn));
                // The same host and tag filters are applied to the preceding time window so that
                // the current and previous totals cover the same hosts.
                featureSummaryDetail.setPreviousTotalEventNum(LogInspectionCounterUtilities.getCounterLogInspectionSum(timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, conn));
            }
             // This is reached only after every query succeeds. Any exception skips it, so the
             // list then has no LOGINSPECTION entry at all.
             featureSummaryDetails.add(featureSummaryDetail);
        } catch (Exception ex) {
            log.error("Unable to get feature summary of LOGINSPECTION: ", ex);
        } finally {
            context.close(conn);
        }
    }
}
