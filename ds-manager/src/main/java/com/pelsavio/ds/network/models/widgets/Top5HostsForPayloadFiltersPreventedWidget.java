/*
 * Fills the inherited hostCounts with up to 5 hosts from the prevented payload counter, using a
 * default PayloadOptionsFilter, and links each host to its payload log entries.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseHostCountWidget;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;

public class Top5HostsForPayloadFiltersPreventedWidget extends BaseHostCountWidget {

    @Override
    protected void onLoad() throws Exception {
        hostCounts = NetworkCounterUtilities.getCounterHostsPayloadPrevented(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(), this.getConnection());
        // The helper criteria start at slot 0 because this path has no earlier numbered search
        // slot; the host is selected through hostFilter and [HOSTID].
        this.setScreenPath("PayloadLogs", "from=" + from.getTime() + "&to="+to.getTime()+"&hostFilter=" + 3 + "&hostFilterHostID=[HOSTID]&searchOpen=true&" + WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm,0));
    }

}
