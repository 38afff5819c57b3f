/*
 * Fills the inherited ipCounts with up to 5 IPs from the prevented payload counter and links each
 * IP to matching payload log rows.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseIPCountWidget;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;

public class Top5IPsForPayloadFiltersPreventedWidget extends BaseIPCountWidget {

    @Override
    protected void onLoad() throws Exception {
        ipCounts = NetworkCounterUtilities.getCounterIPsPayloadPrevented(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), rm.getLocale(), this.getConnection());
        // Slot 0 holds the sourceIP condition with the [LINKTEXT] token, so the prevented criteria
        // are requested from slot 1.
        this.setScreenPath(screenPathForHostFilter("PayloadLogs", "from=" + from.getTime() +"&to="+to.getTime()+ "&searchOpen=true&searchActive_0=true&searchColumn_0=sourceIP&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]&" + WidgetLinkUtilities.getPayloadLogSearchCriteriaForPrevented(rm, 1)));
    }

}
