/*
 * Sets up the event types, series colours, legend names and image map name for the traffic
 * analysis history chart, then hands off to the base history widget to do the load.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseEventTotalsHistoryWidget;
import com.pelsavio.ds.network.NetworkPluginConstants;

import java.awt.Color;
import java.util.HashMap;

public class TrafficAnalysisHistoryWidget extends BaseEventTotalsHistoryWidget {

    @Override
    protected void onLoad() throws Exception {
        this.eventTypes = NetworkPluginConstants.trafficAnalysisEvents;
        // The colours are listed in the order XMAS, SYNFIN, NULL, SCAN, FINGERPRINT, which differs
        // from the order of the name entries below.
        this.colors = new Color[]{
                    NetworkPluginConstants.COLOR_AGENT_PROBE_XMAS,
                    NetworkPluginConstants.COLOR_AGENT_PROBE_SYNFIN,
                    NetworkPluginConstants.COLOR_AGENT_PROBE_NULL,
                    NetworkPluginConstants.COLOR_AGENT_PROBE_SCAN,
                    NetworkPluginConstants.COLOR_AGENT_PROBE_FINGERPRINT
                };
        // Legend names use the .legend resource keys, not the keys used by the top five widget.
        eventDisplayNames = new HashMap<Integer, String>(eventTypes.length);
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT.getNumber(), rm.getString("all.widget.trafficAnalysis.legend.agentProbeFingerprint"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_NULL.getNumber(), rm.getString("all.widget.trafficAnalysis.legend.agentProbeNull"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SCAN.getNumber(), rm.getString("all.widget.trafficAnalysis.legend.agentProbeScan"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_SYNFIN.getNumber(), rm.getString("all.widget.trafficAnalysis.legend.agentProbeSynFin"));
        eventDisplayNames.put(NetworkPluginConstants.AGENT_PROBE_XMAS.getNumber(), rm.getString("all.widget.trafficAnalysis.legend.agentProbeXmas"));
        imageMapName = "trafficAnalysisHistory";

        // Called last, after every field above is set, so the base load sees this widget's values.
        super.onLoad();
    }
}
