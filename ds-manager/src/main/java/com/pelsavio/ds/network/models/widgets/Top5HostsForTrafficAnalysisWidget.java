/*
 * Counts the top 5 hosts by system events whose types are in
 * NetworkPluginConstants.trafficAnalysisEvents. It then links each host to the Events screen,
 * searched by those event numbers.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.core.util.SystemEventUtilities;
import com.dranotix.manager.webclient.screens.widgets.BaseHostCountWidget;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;

import java.net.URLEncoder;

public class Top5HostsForTrafficAnalysisWidget extends BaseHostCountWidget {

    @Override
    protected void onLoad() throws Exception {
        // The same trafficAnalysisEvents collection drives both this count and the IN search built
        // below, so a change to it changes both together.
        hostCounts = SystemEventUtilities.getCounterHostsSystemEvent(this.getTimeFilter(true), this.getHostFilter(), this.getTagFilter(), this.getLimitFilter(5), NetworkPluginConstants.trafficAnalysisEvents, getLocale(), this.getConnection());

        StringBuilder trafficAnalyisEventNumbers = new StringBuilder();
        for (SystemEventType type : NetworkPluginConstants.trafficAnalysisEvents) {
            // The numbers are joined with ", " and no leading separator: numbers 10 and 11 give
            // "10, 11", which URLEncoder turns into "10%2C+11". An empty collection gives an empty
            // query.
            if (trafficAnalyisEventNumbers.length() > 0) trafficAnalyisEventNumbers.append(", ");
            trafficAnalyisEventNumbers.append(type.getNumber());
        }
        // CoreNamespace.CNS is passed as the namespace of the Events screen, unlike the other
        // widgets here, which link to log screens without a namespace argument.
        this.setScreenPath(CoreNamespace.CNS, "Events", "from=" + from.getTime() + "&to="+to.getTime()+"&searchOpen=true&searchActive_0=true&searchColumn_0=number&searchType_0=" + "IN" + "&searchQuery_0=" + URLEncoder.encode(trafficAnalyisEventNumbers.toString(), "UTF-8") + "&hostFilter=" + 3 + "&hostFilterHostID=[HOSTID]");
    }

}
