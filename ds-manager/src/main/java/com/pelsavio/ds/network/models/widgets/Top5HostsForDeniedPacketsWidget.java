/*
 * Fills the inherited hostCounts with up to 5 hosts from the prevented-packet counter, and links
 * each host to packet log rows whose action equals the localized deny label.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseHostCountWidget;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;

import java.net.URLEncoder;

public class Top5HostsForDeniedPacketsWidget extends BaseHostCountWidget {

    @Override
    protected void onLoad() throws Exception {
        hostCounts = NetworkCounterUtilities.getCounterHostsPacketPrevented(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), rm.getLocale(), this.getConnection());
        // Unlike the port and IP widgets, this one selects the host through hostFilter and the
        // literal [HOSTID] token instead of calling screenPathForHostFilter; the value 3 is passed
        // as it stands.
        this.setScreenPath("PacketLogs", "from=" + from.getTime() + "&to="+to.getTime()+"&searchOpen=true&searchActive_0=true&searchColumn_0=summaryAction&searchType_0=" + "EQUAL" + "&searchQuery_0=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8") + "&hostFilter=" + 3 + "&hostFilterHostID=[HOSTID]");
    }

}
