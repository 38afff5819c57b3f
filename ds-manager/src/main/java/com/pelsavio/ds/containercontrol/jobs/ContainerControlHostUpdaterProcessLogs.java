/*
 * Turns each batch of host log JSON into Container Control events, publishing one telemetry record
 * per event and stamping the host with the time events were last fetched. The host updater
 * pipeline calls the lifecycle hooks around each batch; only processOneBatch does any work, and
 * the others are left empty. The converter given to the constructor is the only state, and every
 * batch shares it. Each batch is read as a list of token nodes, each holding several event nodes.
 * Nodes whose eventType is not "ContainerControl" are skipped.
 */
package com.pelsavio.ds.containercontrol.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.core.protocol.objects.ContainerControlEvent;
import com.pelsavio.ds.containercontrol.core.protocol.objects.ContainerControlEventConverter;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlEventTelemetryEvent;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.JsonTokenBatchId;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContainerControlHostUpdaterProcessLogs implements HostUpdaterCommandGetLogs.EventPipelineProcessor {
    private static final Log log = LogFactory.getLog(ContainerControlHostUpdaterProcessLogs.class);
    /**
     * Events whose eventType differs from this exact, case-sensitive value are ignored by
     * processOneBatch.
     */
    private static final String EVENTTYPE_CONTAINERCONTROL = "ContainerControl";

    /**
     * Builds the outgoing JSONEvent from a map holding the host ID, host name and the parsed
     * protocol object.
     */
    private ContainerControlEventConverter cctrlEventConverter;

    public ContainerControlHostUpdaterProcessLogs(ContainerControlEventConverter cctrlEventConverter) {
        this.cctrlEventConverter = cctrlEventConverter;
    }

    @Override
    public boolean isFeatureLicensedOnHost(Host stateHost, Context context) {
        // The processor counts as licensed only when the host's CCTRL feature license is both
        // active and usable.
        return stateHost.featureLicenseActiveAndCapable(ContainerControlPluginConstants.CCTRL, context);
    }

    /**
     * No setup or teardown is needed around jobs or batches, because processOneBatch reads
     * everything it needs from its arguments.
     */
    @Override
    public void initialSetup(HostUpdaterJob job, TNSession session) {

    }

    @Override
    public void preBatchSetup(HostUpdaterJob job, TNSession session) {

    }

    @Override
    public List<JSONEvent> processOneBatch(List<JsonNode> batch, List<JsonTokenBatchId> batchTokens,
                                           HostUpdaterJob job, int hostAssetValue, TNTransaction transaction) throws Exception {
        // The count is built only when debug logging is on, since it walks every token node. For
        // example, two token nodes of sizes 3 and 5 log "Received 8 events".
        if(log.isDebugEnabled()) {
            int count = 0;

            for(JsonNode node: batch) {
                count += node.size();
            }
            log.debug("Received " + count + " events in one batch");
        }

        List<JSONEvent> cctrlJsonEventList = new ArrayList<>();

        // The host extension is looked up once per batch, so every event in the batch is tagged
        // with the same host ID and host name.
        ContainerControlHost cctrlhost = (ContainerControlHost) job.getHost().getExtension(ContainerControlPluginConstants.NAMESPACE);
        for (JsonNode eventsInToken : batch) {
            // Iterating a JsonNode yields its child nodes, so each child of a token node is
            // handled as one event.
            for (JsonNode eventNode : eventsInToken) {

                String eventType = eventNode.get("eventType").asText();
                if (!eventType.equals(EVENTTYPE_CONTAINERCONTROL)) {
                    continue;
                }

                ObjectMapper mapper = new ObjectMapper();

                // Jackson maps the event node's fields onto the protocol object, which is then
                // used both for conversion and for telemetry.
                ContainerControlEvent cctrlEvent = mapper.convertValue(eventNode, ContainerControlEvent.class);

                Map<String, Object> params = new HashMap<>();
                params.put("HostID", cctrlhost.getHostID());
                params.put("HostName", cctrlhost.getHostname());
                params.put("protocolObject", cctrlEvent);
                JSONEvent jsonEvent = this.cctrlEventConverter.toJsonEvent(params);

                cctrlJsonEventList.add(jsonEvent);
                // Telemetry goes out for every converted event and carries the job's tenant GUID
                // and the host ID.
                DSTelemetry.getInstance().publishTelemetryEvent(new ContainerControlEventTelemetryEvent.Builder()
                        .withTenantGuid(job.context.getTenantInfo().getTenantGUID())
                        .withHostID(cctrlhost.getHostID())
                        .withEvent(cctrlEvent));
            }
        }

        // Only update the last event if one or more events were found.
        if(!cctrlJsonEventList.isEmpty()) {
            // don't update if the last event manager feature flag is enabled
            if (!FeatureFlagClient.instance().boolVariation(DsmFeatureFlags.LAST_EVENT_MANAGER.getKey(), transaction.getTenantInfo().getID(), false)) {
                // The fetch time is saved in the caller's transaction, and only when at least one
                // event was converted and the LAST_EVENT_MANAGER flag is off. The flag defaults to
                // false.
                cctrlhost.setLastContainerControlEventFetch(new Date());
                cctrlhost.save(transaction);
            }
        }

        // The list keeps the input order and is empty when no node matched the event type.
        return cctrlJsonEventList;
    }

    @Override
    public void postBatchUpdate(HostUpdaterJob job, TNSession session) {

    }

    @Override
    public void finalUpdate(HostUpdaterJob job, TNSession session) {

    }
}
