/*
 * Fills the inherited hostCounts with up to 5 hosts from the detected payload counter, using a
 * default PayloadOptionsFilter, and links each host to its payload log entries.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseHostCountWidget;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.PayloadOptionsFilter;

public class Top5HostsForPayloadFiltersDetectedWidget extends BaseHostCountWidget {

    @Override
    protected void onLoad() throws Exception {
        hostCounts = NetworkCounterUtilities.getCounterHostsPayloadDetected(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), new PayloadOptionsFilter(), rm.getLocale(), this.getConnection());
        // No numbered search slot is written before the helper criteria, so they start at slot 0;
        // the host comes from hostFilter and the [HOSTID] token.
        this.setScreenPath("PayloadLogs", "from=" + from.getTime() +"&to="+to.getTime()+ "&hostFilter=" + 3 + "&hostFilterHostID=[HOSTID]&searchOpen=true&" + WidgetLinkUtilities.getPayloadLogSearchCriteriaForDetected(rm, 0));
    }

}
