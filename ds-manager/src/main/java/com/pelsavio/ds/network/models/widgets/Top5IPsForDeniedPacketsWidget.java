/*
 * Fills the inherited ipCounts with up to 5 IPs from the prevented-packet counter, and links each
 * IP to packet log rows whose action is the localized deny label.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseIPCountWidget;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;

import java.net.URLEncoder;

public class Top5IPsForDeniedPacketsWidget extends BaseIPCountWidget {

    @Override
    protected void onLoad() throws Exception {
        ipCounts = NetworkCounterUtilities.getCounterIPsPacketPrevented(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), rm.getLocale(), this.getConnection());
        // Slot 0 matches sourceIP against the [LINKTEXT] token, and slot 1 requires summaryAction
        // EQUAL to the deny label, URL-encoded as UTF-8.
        this.setScreenPath(screenPathForHostFilter("PacketLogs", "from=" + from.getTime() + "&to="+to.getTime()+"&searchOpen=true&searchActive_0=true&searchColumn_0=sourceIP&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]&searchActive_1=true&searchType_1=" + "EQUAL" + "&searchColumn_1=summaryAction&searchQuery_1=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8")));
    }
}
