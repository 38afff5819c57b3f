/*
 * Appends an INTEGRITY entry to the feature summary list, with the number of protected hosts and
 * the summed integrity counters for the current and previous time periods. When the IM module is
 * not visible, the protected count is set to -1 and the event totals are not filled in. Exceptions
 * are logged and leave the list without an entry.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.FeatureSummaryDetail;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.webservice.util.AbstractFeatureSummaryHandler;
import com.pelsavio.ds.integrity.util.IntegrityCounterUtilities;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityFeatureSummaryHandler extends AbstractFeatureSummaryHandler {

    private static final Log log = LogFactory.getLog(IntegrityFeatureSummaryHandler.class);

    @Override
    public void featureSummaryCallback(List<FeatureSummaryDetail> featureSummaryDetails, HostFilter hostFilter, TimeFilter timeFilter, TagFilter tagFilter, List<HostGroup> hostGroups, boolean hideUnlicensedModules, Context context) {
        TNConnection connection = null;
        FeatureSummaryDetail featureSummaryDetail = new FeatureSummaryDetail();
        try {
            // A secondary connection is used and closed in the finally block.
            connection = context.beginConnection(Context.suggestSecondaryConnectionName());
            featureSummaryDetail.setFeatureName("INTEGRITY");
            if (!ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModules, context)) {
                featureSummaryDetail.setProtectedComputerNum((long) -1); // Not licensed or hidden
            }
            else {
                featureSummaryDetail.setProtectedComputerNum(HostUtilities.getHostProtectionSummary(hostFilter, hostGroups, connection, IntegrityPluginConstants.IM).getProtected());
                // The current and previous sums use the same host and tag filters, so the two
                // totals are comparable across periods.
                featureSummaryDetail.setTotalEventNum(IntegrityCounterUtilities.getCounterIntegritySum(timeFilter, hostFilter, tagFilter, connection));
                featureSummaryDetail.setPreviousTotalEventNum(IntegrityCounterUtilities.getCounterIntegritySum(timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, connection));
            }
            // Reached in both branches; only an exception before this line leaves the list
            // unchanged.
            featureSummaryDetails.add(featureSummaryDetail);
        }
        catch (Exception ex) {
            log.error("Unable to get feature summary of INTEGRITY: ", ex);
        }
        finally {
            context.close(connection);
        }
    }
}
