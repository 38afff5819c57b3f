/*
 * Loads up to 5 prevented packet counters and relabels the packet-filter entries among them. It
 * then links each entry to packet log rows whose reason equals the link text and whose action is
 * the localized deny label.
 */
package com.pelsavio.ds.network.models.widgets;

import com.pelsavio.ds.network.util.CounterPacket;
import com.pelsavio.ds.network.util.CounterPacketFilter;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;

import java.net.URLEncoder;

public class Top5PacketsDeniedWidget extends BaseCounterPacketWidget {

    @Override
    protected void onLoad() throws Exception {
        counterPackets = NetworkCounterUtilities.getCounterPacketsPrevented(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), rm.getLocale(), this.getConnection());

        // Only CounterPacketFilter entries get new link text: the localized packet-filter label, a
        // space, then the entry's text, so label L and text T give "L T". Other entries are left
        // unchanged.
        for (CounterPacket c : counterPackets) {
            if (c instanceof CounterPacketFilter) {
                CounterPacketFilter cpf = (CounterPacketFilter)c;
                cpf.setLinkText(rm.getString("all.packetLog.packetFilter") + " " + cpf.getText());
            }
        }


        // summaryReason is compared with the [LINKTEXT] token, and slot 1 requires summaryAction
        // EQUAL to the URL-encoded deny label.
        this.setScreenPath(screenPathForHostFilter("PacketLogs", "from=" + from.getTime() +"&to="+to.getTime()+ "&searchOpen=true&searchActive_0=true&searchColumn_0=summaryReason&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]&searchActive_1=true&searchColumn_1=summaryAction&searchType_1=" + "EQUAL" + "&searchQuery_1=" + URLEncoder.encode(rm.getString("all.packetLog.action.deny"), "UTF-8")));
    }

}
