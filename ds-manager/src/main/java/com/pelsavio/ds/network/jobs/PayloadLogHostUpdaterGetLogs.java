/*
 * Pulls payload log entries from an agent for one host in repeated passes, converts each line into
 * a JSON event, adds a connection type name where the event has a type ID, and hands the events to
 * every publisher. retrieveLogs loads the host's settings through its security profile chain and
 * loops over fetchLogs and postPublishActions. The payload fetch mark on the network state host
 * links the passes: postPublishActions may move it to the newest LogDate and fetchLogs starts one
 * second after it. No aggregation or trimming happens here, and every non-empty batch is counted.
 */
package com.pelsavio.ds.network.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.protocol.objects.Database;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.AgentLogRecordingInfo;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingHidden;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.NetworkCounterTracker;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.IEventConverter;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.publish.IJsonEventPublisher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayloadLogHostUpdaterGetLogs extends HostUpdaterCommandGetLogs.HostLogRetriever {
   protected static final Log log = LogFactory.getLog(PayloadLogHostUpdaterGetLogs.class);
   private IEventConverter converter;
    /**
     * Backdate of 30,000 ms applied to the agent's clock when a fetch gives nothing usable, so the
     * last 30 seconds are asked for again next time.
     */
    private static final long LOG_FETCH_BACKDATE_MILLISEC = 30*1000;

    public PayloadLogHostUpdaterGetLogs(IEventConverter converter) {
        this.converter = converter;
    }

   @Override
   public boolean isFeatureSupportedOnHost(Host stateHost, Context context) {
      return true;
   }

   @Override
   public boolean fetchRequiresDatabaseSynch() {
      return false;
   }

   @Override
   public ModuleCode getModuleCode() {
      return NetworkPluginConstants.FW;
   }

   @Override
   public String getEventType() {
      return EventType.PAYLOADLOG.toString();
   }

   @Override
   protected void retrieveLogs(HostUpdaterJob job, Host stateHost, Host configurationHost, int origin, int hostAssetValue, int maxPasses, List<IJsonEventPublisher> publishers) throws Exception {
      NetworkHost networkConfigurationHost = (NetworkHost) configurationHost.getExtension(NetworkPluginConstants.NAMESPACE);
      NetworkHost networkStateHost = (NetworkHost) stateHost.getExtension(NetworkPluginConstants.NAMESPACE);

      // Defaults used for any setting not loaded before an exception below; collectSetting 0 means
      // no fetch.
      int maxPerPass = 500;
      int collectSetting = 0;
      int batchInsertPerPass = 50;
      List<Integer> eventNumPerBatch = new ArrayList<>();
      try {
         Integer hostID = configurationHost.getHostID();
         Integer securityProfileID = configurationHost.getSecurityProfileID();
         List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, job.context);
         collectSetting = Settings.loadHostSettingWithSecurityProfile(DeepPacketInspectionSettingHidden.collectFullPayloadLogs, hostID, securityProfileChain, job.context).getValueAsInt();
         maxPerPass = loadMaxEventsPerPass(DeepPacketInspectionSettingHidden.maxPayloadLogsPerPass, DeepPacketInspectionSettingHidden.maxPayloadLogsPerPassT0Override, hostID, securityProfileChain, job.context);
        String batchInsertPerRunOverride = Settings.loadSystemSetting(DeepPacketInspectionSettingHidden.payloadLogsPerBatchOverride, job.context).getValueAsString();
         if ((batchInsertPerRunOverride != null) && (batchInsertPerRunOverride.length() > 0)) {
            batchInsertPerPass = Integer.parseInt(batchInsertPerRunOverride);
         }
      } catch (SQLException e) {
         log.error("Exception caught loading payload logging settings.", e);
      }

      // Any positive collect setting leads to publishing; the value is not told apart further.
      if (collectSetting > 0) {
         try (TNConnection connection = job.context.beginConnection()) {
            int pass = 0;
            boolean finished = false;
            // Built once on the shared connection and reused for every pass to turn connection
            // type IDs into names.
            ConnectionTypeNameProvider connectionTypeNameProvider = new ConnectionTypeNameProvider(connection);
            while (!finished) {
                NetworkCounterTracker counterTracker = new NetworkCounterTracker();
                List<JSONEvent> payloadLogs = new ArrayList<>();
                fetchLogs(job.getSession(), payloadLogs, networkStateHost, networkConfigurationHost, hostAssetValue, maxPerPass, origin, counterTracker, connection, connectionTypeNameProvider);
               // An empty pass ends the loop before postPublishActions, so the host is not saved
               // for it.
               if (payloadLogs.isEmpty()) {
                  break;
               }
               // A batch below maxPerPass makes this the last pass.
               if (payloadLogs.size() < maxPerPass) {
                  finished = true;
               }
                // A null publisher list skips publishing, yet postPublishActions still runs for
                // the batch.
                if ((publishers!= null)) {
                    for(IJsonEventPublisher publisher: publishers)
                        publisher.publishJsonLogs(payloadLogs, connection);
                }
                postPublishActions(job, payloadLogs, networkStateHost, counterTracker, connection);
               eventNumPerBatch.add(payloadLogs.size());
               pass++;
               // Up to maxPasses + 1 passes run, since the check follows the increment: maxPasses
               // 0 still allows one pass.
               if (pass > maxPasses) {
                  break;
               }
            }
            // Batch sizes from every pass are reported for the tenant only when the loop ends
            // without a ProtocolException.
            collectHBEventsStats(eventNumPerBatch, job.context.getTenantInfo().getID());
         }  catch (ProtocolException e) {
             log.debug("Error retrieving events from agent", e);
            throw e;
      }

      }
   }

    /**
     * Fills events with one pass's converted entries; after an empty or unusable response it may
     * move the payload fetch mark itself, otherwise postPublishActions moves it.
     */
    private void fetchLogs(CommandProtocolSession protocolSession, List<JSONEvent> events, NetworkHost stateHost, NetworkHost configurationHost, int hostAssetValue, int maxPerPass,int origin, NetworkCounterTracker counterTracker, TNConnection connection, ConnectionTypeNameProvider connectionTypeNameProvider) throws Exception {
        Date timeAtAgent = new Date(0);
        String logData = null;
        // Starting point: the stored mark plus one second, else the agent's clock, else the
        // manager's clock.
        Date getLogDataSince = stateHost.getLastPayloadLogFetch();
        if (getLogDataSince == null) {
            getLogDataSince = protocolSession.getTimeAtAgent();
            // If that failed, fall back to the current time
            if (getLogDataSince == null) {
                getLogDataSince = new Date();
            }
        } else {
            // Increment by one second to avoid fetching dups - This may mean we miss a log out of the timestamp second
            getLogDataSince.setTime(getLogDataSince.getTime() + 1000);
        }
        logData = protocolSession.getPayloadLogData(getLogDataSince, null, true, timeAtAgent, maxPerPass);
        stateHost.setLastAgentCommunication(new Date());
        // Example: from 09:15:43 with the agent at 09:20:00 the mark becomes 09:19:30; if the
        // agent reports 09:16:00, the backdated 09:15:30 is earlier and the mark stays.
        if (StringUtils.isEmpty(logData)) {
            if (timeAtAgent.getTime() > 0) {
                Date lastRecordDate = new Date(timeAtAgent.getTime() - LOG_FETCH_BACKDATE_MILLISEC);
                if (lastRecordDate.getTime() > getLogDataSince.getTime()) {
                    stateHost.setLastPayloadLogFetch(lastRecordDate);
                }
            }
            return;
        }
        // The filter cache is loaded only when there is data to record, before the tracker goes
        // into the recording info.
        counterTracker.initPayloadFilterCache(configurationHost, connection);
        // Splitting also drops whitespace just before each newline, such as a carriage return.
        String[] logs = logData.split("\\s*\n");
        Integer configurationHostID = configurationHost.getHostID();
        AgentLogRecordingInfo logRecordingInfo = new AgentLogRecordingInfo();
        // Host ID, asset value, origin, tracker and the severity rank map reach every conversion
        // through logRecordingInfo in the params map.
        logRecordingInfo.initAgentLogRecordingInfo(configurationHostID, hostAssetValue, connection, origin, counterTracker);
        logRecordingInfo.setSeverityToRankMap(PayloadFilter2Peer.getSeverityToRankMap(connection));
      for (String logString : logs) {
            Map<String, Object> params = new HashMap<>();
            params.put("tenantID", connection.getTenantInfo().getID());
            params.put("logString", logString);
            params.put("logRecordingInfo", logRecordingInfo);
            params.put("tnSession", connection);
            JSONEvent event = converter.toJsonEvent(params);
            // Null conversions are dropped; a ConnectionTypeName property is added only when the
            // event carries a ConnectionTypeID.
            if(event != null) {
                Integer connectionTypeId = event.getPropertyAsInteger("ConnectionTypeID");
                if (connectionTypeId != null) {
                    event.setProperty("ConnectionTypeName", connectionTypeNameProvider.getName(connectionTypeId, null, null));
                }
                events.add(event);
            }
      }
        // When no line converted but the agent clock is known, the mark advances by the same
        // backdated rule as for an empty response.
        if (events.isEmpty() && (timeAtAgent.getTime() > 0)) {
            Date lastRecordDate = new Date(timeAtAgent.getTime() - LOG_FETCH_BACKDATE_MILLISEC);
            if (lastRecordDate.getTime() > getLogDataSince.getTime()) {
                stateHost.setLastPayloadLogFetch(lastRecordDate);
            }
        }
   }

    /**
     * Moves the payload fetch mark to the newest LogDate when the tenant allows it, always records
     * that date as the most recent payload event, saves the host, then adds the batch to the
     * counters and writes them for the job.
     */
    private void postPublishActions(HostUpdaterJob job, List<JSONEvent> payloadLogs, NetworkHost stateHost, NetworkCounterTracker counterTracker, TNConnection connection) throws Exception {
        payloadLogs.stream().max((a, b) -> a.getPropertyAsDate("LogDate").compareTo(b.getPropertyAsDate("LogDate"))).ifPresent(d -> {
            if (shouldSaveLastEventIdForTenant(connection.getTenantInfo().getID())) {
                stateHost.setLastPayloadLogFetch(d.getPropertyAsDate("LogDate"));
            }
            stateHost.setMostRecentPayloadEvent(d.getPropertyAsDate("LogDate"));
        });
        stateHost.save(connection);
        counterTracker.addToCounters(payloadLogs, true, connection);
        writeCounters(job, counterTracker, connection);
    }


   /**
    * @see com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs.HostLogRetriever#getDatabaseName()
    */
   @Override
   public String getDatabaseName() {
      return null;
   }

   /**
    * @see com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs.HostLogRetriever#updateHostFromAgentDatabase(com.dranotix.manager.core.db.Host, com.dranotix.manager.core.protocol.objects.Database, ILimitedContext, TNSession)
    */
   @Override
   public HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult updateHostFromAgentDatabase(Host host, Database agentDatabase, ILimitedContext context, TNSession session) {
      // not applicable
      return HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.NO_CHANGES;
   }

}
