/*
 * Appends one firewall entry to a shared list of feature summaries. The entry holds the number of
 * protected hosts and the prevented, detect-only and total packet event counts for the current and
 * previous periods. All queries run on one secondary connection taken from the context and closed
 * in the finally block. When the firewall module is not visible, only the name and a protected
 * count of -1 are set. Any exception is logged and the entry is not added.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.FeatureSummaryDetail;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.webservice.util.AbstractFeatureSummaryHandler;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirewallFeatureSummaryHandler extends AbstractFeatureSummaryHandler {

    private static final Log log = LogFactory.getLog(FirewallFeatureSummaryHandler.class);

    @Override
    public void featureSummaryCallback(List<FeatureSummaryDetail> featureSummaryDetails, HostFilter hostFilter,
            TimeFilter timeFilter, TagFilter tagFilter, List<HostGroup> hostGroups,
            boolean hideUnlicensedModules, Context context) {

        // Declared outside the try so the finally block can pass it to context.close even when an
        // error occurs.
        TNConnection conn = null;
        FeatureSummaryDetail featureSummaryDetail = new FeatureSummaryDetail();
        try {
            conn = context.beginConnection(Context.suggestSecondaryConnectionName());
            featureSummaryDetail.setFeatureName("FIREWALL");
            if (!ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, context)) {
                // -1 sets a hidden feature apart from a visible one with no protected hosts; no
                // event figures are set in this case.
                featureSummaryDetail.setProtectedComputerNum(-1L);
            } else {
                // The protected count comes from the host protection summary for the firewall
                // module over the given host filter and groups.
                featureSummaryDetail.setProtectedComputerNum(HostUtilities.getHostProtectionSummary(hostFilter, hostGroups, conn, NetworkPluginConstants.FW).getProtected());
                /* STATS */
                featureSummaryDetail.setPreventedEventNum(NetworkCounterUtilities.getCounterPacketPreventedSum(
                        timeFilter, hostFilter, tagFilter, conn));
                // The detected figure is the detect-only packet sum; these packet counters take no
                // options filter, unlike the DPI payload counters.
                featureSummaryDetail.setDetectedEventNum(NetworkCounterUtilities.getCounterPacketDetectOnlySum(
                        timeFilter, hostFilter, tagFilter, conn));
                // The total is the sum of the two figures just read, for example 5 prevented plus
                // 20 detect-only gives 25.
                featureSummaryDetail.setTotalEventNum(featureSummaryDetail.getPreventedEventNum()
                        + featureSummaryDetail.getDetectedEventNum());
                // The previous figures use the same counter calls and filters as the current
                // figures above, over the previous period.
                featureSummaryDetail.setPreviousPreventedEventNum(NetworkCounterUtilities.getCounterPacketPreventedSum(
                        timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, conn));
                featureSummaryDetail.setPreviousDetectedEventNum(NetworkCounterUtilities.getCounterPacketDetectOnlySum(
                        timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, conn));
                featureSummaryDetail.setPreviousTotalEventNum(featureSummaryDetail.getPreviousPreventedEventNum()
                        + featureSummaryDetail.getPreviousDetectedEventNum());
            }
            // Reached only when every query succeeded; an exception skips the add, so the list
            // gets no firewall entry.
            featureSummaryDetails.add(featureSummaryDetail);

        } catch (Exception e) {
            // Exceptions are logged and not rethrown.
            log.error("Unable to get feature summary of FIREWALL: ", e);
        } finally {
            context.close(conn);
        }
    }

}
