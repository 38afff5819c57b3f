/*
 * Fills the inherited hostCounts with up to 5 hosts from the detected-packet counter, and links
 * each host to packet log rows whose action is anything but the localized deny label.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseHostCountWidget;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;

import java.net.URLEncoder;

public class Top5HostsForLogOnlyPacketsWidget extends BaseHostCountWidget {

    @Override
    protected void onLoad() throws Exception {
        hostCounts = NetworkCounterUtilities.getCounterHostsPacketDetected(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), rm.getLocale(), this.getConnection());
        // Slot 0 uses NOT EQUAL against the URL-encoded deny label, and the host is selected
        // through hostFilter and the [HOSTID] token rather than through screenPathForHostFilter.
        this.setScreenPath("PacketLogs", "from=" + from.getTime() + "&to="+to.getTime()+"&searchOpen=true&searchActive_0=true&searchColumn_0=summaryAction&searchType_0=" + "NOT EQUAL" + "&searchQuery_0=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8") + "&hostFilter=" + 3 + "&hostFilterHostID=[HOSTID]");
    }

}
