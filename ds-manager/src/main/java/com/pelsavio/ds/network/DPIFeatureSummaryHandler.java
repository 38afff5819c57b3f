/*
 * Appends one DPI entry to a shared list of feature summaries. The entry holds the number of
 * protected hosts and the prevented, detected and total payload event counts for the current and
 * previous periods. All queries run on one secondary connection taken from the context and closed
 * in the finally block. When DPI is not visible, only the name and a protected count of -1 are
 * set. Any exception is logged and the entry is not added.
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
import com.pelsavio.ds.network.util.PayloadOptionsFilter;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DPIFeatureSummaryHandler extends AbstractFeatureSummaryHandler {

    private static final Log log = LogFactory.getLog(DPIFeatureSummaryHandler.class);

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
            featureSummaryDetail.setFeatureName("DPI");
            if (!ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, context)) {
                // -1 sets a hidden feature apart from a visible one with no protected hosts, since
                // a real count cannot be negative; no event figures are set in this case.
                featureSummaryDetail.setProtectedComputerNum(-1L);
            } else {
                // The protected count is taken from the host protection summary for the DPI
                // module, using the same host filter and groups as the event queries.
                featureSummaryDetail.setProtectedComputerNum(HostUtilities.getHostProtectionSummary(hostFilter, hostGroups, conn, NetworkPluginConstants.DPI).getProtected());
                /* STATS */
                featureSummaryDetail.setPreventedEventNum(NetworkCounterUtilities.getCounterPayloadPreventedSum(
                        timeFilter, hostFilter, tagFilter, new PayloadOptionsFilter(), conn));
                // Each counter query gets its own new PayloadOptionsFilter, built with the
                // no-argument constructor.
                featureSummaryDetail.setDetectedEventNum(NetworkCounterUtilities.getCounterPayloadDetectedSum(
                        timeFilter, hostFilter, tagFilter, new PayloadOptionsFilter(), conn));
                // The total is derived, not queried: 12 prevented plus 30 detected gives 42.
                featureSummaryDetail.setTotalEventNum(featureSummaryDetail.getPreventedEventNum()
                        + featureSummaryDetail.getDetectedEventNum());
                // The previous figures come from the same payload counters over the previous
                // period, so the caller can compare the two.
                featureSummaryDetail.setPreviousPreventedEventNum(NetworkCounterUtilities.getCounterPayloadPreventedSum(
                        timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new PayloadOptionsFilter(), conn));
                featureSummaryDetail.setPreviousDetectedEventNum(NetworkCounterUtilities.getCounterPayloadDetectedSum(
                        timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new PayloadOptionsFilter(), conn));
                featureSummaryDetail.setPreviousTotalEventNum(featureSummaryDetail.getPreviousPreventedEventNum()
                        + featureSummaryDetail.getPreviousDetectedEventNum());
            }
            // Reached only when every query succeeded; an exception skips the add, so the list
            // gets no DPI entry.
            featureSummaryDetails.add(featureSummaryDetail);

        } catch (Exception e) {
            // Exceptions are logged and not rethrown.
            log.error("Unable to get feature summary of DPI: ", e);
        } finally {
            context.close(conn);
        }
    }

}
