/*
 * Fills the inherited portCounts with up to 5 destination ports from the detected-packet counter,
 * and links each port to packet log rows whose action is not the localized deny label.
 */
package com.pelsavio.ds.network.models.widgets;

import com.pelsavio.ds.network.util.NetworkCounterUtilities;

import java.net.URLEncoder;

public class Top5DestinationPortsForLogOnlyPacketsWidget extends BasePortCountWidget {

    @Override
    protected void onLoad() throws Exception {
        portCounts = NetworkCounterUtilities.getCounterPortsPacketDetected(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), rm.getLocale(), this.getConnection());
        // This path matches the denied-port widget except that slot 1 uses NOT EQUAL, so the link
        // covers every action other than the deny label; that label is URL-encoded as UTF-8.
        this.setScreenPath(screenPathForHostFilter("PacketLogs", "from=" + from.getTime() + "&to="+ to.getTime()+ "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryDestinationPort&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]&searchActive_1=true&searchType_1=" + "NOT EQUAL" + "&searchColumn_1=summaryAction&searchQuery_1=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8")));
    }

}
