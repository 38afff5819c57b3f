/*
 * Fills a top-five list of hosts by log inspection event count for the current time, host and tag
 * filters, linking each host to its events for the same window.
 */
package com.pelsavio.ds.loginspection.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseHostCountWidget;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterUtilities;

public class Top5HostsForLogInspectionWidget extends BaseHostCountWidget
{
    // -- Overrides -------------------------------------------------------------------------

    /**
     * Override base method
     */
    protected void onLoad() throws Exception
    {
        hostCounts = LogInspectionCounterUtilities.getCounterHostsLogInspection(getTimeFilter(true), getHostFilter(), getTagFilter(), getLimitFilter(5), rm.getLocale(), getConnection());
        // The query carries a fixed hostFilter value and the literal [HOSTID] token. Here the
        // screen name and query are passed separately rather than through screenPathForHostFilter.
        setScreenPath("LogInspectionEvents", "from=" + from.getTime() + "&to=" + to.getTime() + "&hostFilter=" + 3 + "&hostFilterHostID=[HOSTID]");
    }
}
