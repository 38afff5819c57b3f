/*
 * Builds rows for a dashboard widget ranking up to five tenants by aggregate host protection
 * between previousNow and now, fetched through MonitoringAPI. onLoad sorts the listing in
 * descending order, names the primary tenant, drops unknown tenants, and converts each kept value
 * with roundSecondsToHours before rendering its graph.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.TenantStatsGatheringJob;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.rest.impl.MonitoringAPI;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionListing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Top5TenantsByInstanceHoursWidget extends BaseWidget {

    private List<Top5TenantsBaseWidget.DisplayInfo> displayInfos;

    @Override
    protected void onLoad() throws Exception {

        if (!context.isT0()) {
            return;
        }
        MonitoringAPI api = new MonitoringAPI();
        TenantAggregateHostProtectionListing listing = api.listAggregateHostUsage((String) null, (Integer) null, previousNow,
                now, context);
        List<TenantAggregateHostProtectionElement> usages = listing.getProtectionElements();

        // Sorts the listing's own list in place, largest first: comparing 3600 with 7200 gives
        // diff 3600, returns 1, and places 7200 first. Returning only the sign keeps the long
        // difference from being narrowed to int.
        Collections.sort(usages, new Comparator<TenantAggregateHostProtectionElement>() {

            /**
             * {@inheritDoc}
             */
            @Override
            public int compare(TenantAggregateHostProtectionElement o1, TenantAggregateHostProtectionElement o2) {
                long diff = o2.getAggregateProtection() - o1.getAggregateProtection();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
                return 0;
            }
        });
        displayInfos = new ArrayList<Top5TenantsBaseWidget.DisplayInfo>();
        final int N = 5;
        int i = 0;
        for (TenantAggregateHostProtectionElement usage : usages) {

            // tenant ids of zero or less belong to the primary tenant
            if (usage.getTenantID() <= 0) {
                usage.setTenantName(rm.getString("all.tenant.primaryTenantName"));
            } else {
                TenantInfo tInfo = Tenants.getTenantInfo(usage.getTenantID());
                // Unknown positive IDs are skipped before the counter moves, so they do not use up
                // one of the five places.
                if (tInfo == null) {
                    continue;
                }
            }

            // No spark line is passed here; the graph is rendered explicitly right after
            // construction.
            Top5TenantsBaseWidget.DisplayInfo displayInfo = new Top5TenantsBaseWidget.DisplayInfo(usage.getTenantID(),
                    TenantStatsGatheringJob.roundSecondsToHours(usage.getAggregateProtection()), null, rm);
            displayInfo.renderGraph(context);
            displayInfos.add(displayInfo);
            // Once we filled up the list we stop
            if (++i >= N) {
                break;
            }
        }
    }

    public List<Top5TenantsBaseWidget.DisplayInfo> getDisplayInfo() {
        return displayInfos;
    }
}
