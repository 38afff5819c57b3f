/*
 * Counts the five agent probe event types for the current time, host and tag filters, keeps at
 * most five rows with localized names, and links each row to the core Events screen searched by
 * title. The result sits in a field that the getter exposes once onLoad has run.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.core.util.CounterSystemEvent;
import com.dranotix.manager.core.util.SystemEventUtilities;
import com.dranotix.manager.core.util.WidgetUtilities;
import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.CoreNamespace;

import java.util.HashMap;
import java.util.List;

public class Top5TrafficAnalysisWidget extends BaseDataLinkWidget {

    /**
     * Stays null until onLoad runs, so the getter returns null before loading.
     */
    private List<CounterSystemEvent> systemEventCounts = null;

    @Override
    protected void onLoad() throws Exception {
        // Sized to the length of the event list, with each of the five probe types given a
        // localized name keyed by its event number.
        HashMap<Integer, String> eventDisplayNames = new HashMap<Integer, String>(NetworkPluginConstants.trafficAnalysisEvents.length);
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT.getNumber(), rm.getString("all.widget.trafficAnalysis.agentProbeFingerprint"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_NULL.getNumber(), rm.getString("all.widget.trafficAnalysis.agentProbeNull"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SCAN.getNumber(), rm.getString("all.widget.trafficAnalysis.agentProbeScan"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SYNFIN.getNumber(), rm.getString("all.widget.trafficAnalysis.agentProbeSynFin"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_XMAS.getNumber(), rm.getString("all.widget.trafficAnalysis.agentProbeXmas"));

        // Passes the probe event list, the name map and a limit of five, along with the time, host
        // and tag filters.
        systemEventCounts = SystemEventUtilities.getSystemEventCounts(
                getTimeFilter(true), getHostFilter(), getTagFilter(),
                getLimitFilter(5), NetworkPluginConstants.trafficAnalysisEvents,
                eventDisplayNames, rm.getLocale(), getConnection());

        String searchQuery = "from=" + from.getTime() + "&to=" + to.getTime()
                + "&searchOpen=true"
                + "&searchActive_0=true&searchColumn_0=summaryTitle&searchType_0=" + "EQUAL" + "&searchQuery_0=[LINKTEXT]";
        // Targets the Events screen in the core namespace and passes the host filter in
        // explicitly, unlike the inherited helper the payload widgets call.
        setScreenPath(WidgetUtilities.screenPathForHostFilter(CoreNamespace.CNS, "Events", searchQuery, getHostFilter()));
    }

    

    public List<CounterSystemEvent> getSystemEventCounters() {
        return systemEventCounts;
    }    
}
