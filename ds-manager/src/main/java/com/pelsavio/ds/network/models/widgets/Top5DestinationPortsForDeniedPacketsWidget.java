/*
 * Fills the inherited portCounts with up to 5 destination ports from the prevented-packet counter,
 * and links each port to packet log rows whose action is the localized deny label.
 */
package com.pelsavio.ds.network.models.widgets;

import com.pelsavio.ds.network.util.NetworkCounterUtilities;

import java.net.URLEncoder;

public class Top5DestinationPortsForDeniedPacketsWidget extends BasePortCountWidget {

    @Override
    protected void onLoad() throws Exception {
        portCounts = NetworkCounterUtilities.getCounterPortsPacketPrevented(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), rm.getLocale(), this.getConnection());
        // Slot 0 matches the port against the [LINKTEXT] token and slot 1 requires summaryAction
        // EQUAL to the deny label, which is URL-encoded as UTF-8 so that spaces or reserved
        // characters in it stay intact in the query string.
        this.setScreenPath(screenPathForHostFilter("PacketLogs", "from=" + from.getTime() +"&to="+to.getTime()+ "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryDestinationPort&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]&searchActive_1=true&searchType_1=" + "EQUAL" + "&searchColumn_1=summaryAction&searchQuery_1=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8")));
    }

}
