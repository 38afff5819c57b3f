/*
 * Adds an APPCONTROL entry to a feature summary list. The entry holds the number of protected
 * computers, or -1 when the feature is not visible for the licensed-only flag and context. When
 * the feature is visible, the count comes from the host protection summary for the given host
 * filter and groups, read over a secondary connection.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.FeatureSummaryDetail;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.webservice.util.AbstractFeatureSummaryHandler;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlFeatureSummaryHandler extends AbstractFeatureSummaryHandler {
    private static final Log log = LogFactory.getLog(AppControlFeatureSummaryHandler.class);

    @Override
    public void featureSummaryCallback(List<FeatureSummaryDetail> list, HostFilter hFilter, TimeFilter tFilter, TagFilter tagFilter, List<HostGroup> groups, boolean bOnlyLicensed, Context ctx) {
        FeatureSummaryDetail featureSummaryDetail = new FeatureSummaryDetail();
        // The connection opens before the visibility check, so it exists even when -1 needs no
        // query. Try-with-resources closes it on every path.
        try (TNConnection connection = ctx.beginConnection(Context.suggestSecondaryConnectionName())) {
            featureSummaryDetail.setFeatureName("APPCONTROL");
            if (!ManagerGlobals.isVisible(AppControlPluginConstants.AC, bOnlyLicensed, ctx)) {
                // return -1 if app control is not visible
                featureSummaryDetail.setProtectedComputerNum(-1L);
            } else { // app control is visible
                // getProtected is the count of hosts under the filter and groups that the summary
                // reports as protected by App Control.
                featureSummaryDetail.setProtectedComputerNum(HostUtilities.getHostProtectionSummary(hFilter, groups, connection, AppControlPluginConstants.AC).getProtected());
            }
            // The entry is added last inside the try, so on any exception the list gets no
            // APPCONTROL entry at all, only a logged error.
            list.add(featureSummaryDetail);
        } catch (Exception e) {
            log.error("Unable to get feature summary of APPCONTROL: ", e);
        }
    }

}
