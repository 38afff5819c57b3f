/*
 * Pulls packet log entries from an agent for one host in repeated passes, converts each line into
 * a JSON event and hands the events to publishers while keeping a per-host fetch mark.
 * retrieveLogs loads the host's settings through its security profile chain and then loops. In
 * each pass fetchLogs asks the agent for entries newer than the mark, then converts and aggregates
 * them, and postPublishActions may move the mark to the newest LogDate, saves the host and updates
 * counters. The mark on the network state host is what links one pass to the next. When the agent
 * returns far more lines than asked for, limitPacketLogCount trims them by driver time before
 * aggregation.
 */
package com.pelsavio.ds.network.jobs;

import com.google.common.collect.MinMaxPriorityQueue;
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
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.settings.FirewallSettingHidden;
import com.pelsavio.ds.network.util.NetworkCounterTracker;
import com.pelsavio.ds.network.util.PacketLogAggregator;
import com.pelsavio.ds.network.util.PacketLogAggregatorFilter;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.IEventConverter;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.publish.IJsonEventPublisher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PacketLogHostUpdaterGetLogs extends HostUpdaterCommandGetLogs.HostLogRetriever {
   protected static final Log log = LogFactory.getLog(PacketLogHostUpdaterGetLogs.class);
   private IEventConverter converter;
    /**
     * When a fetch gives nothing usable, the mark moves only to the agent's clock minus these
     * 30,000 ms, so the last 30 seconds are asked for again next time.
     */
    private static final long LOG_FETCH_BACKDATE_MILLISEC = 30*1000;

    public PacketLogHostUpdaterGetLogs(IEventConverter converter) {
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
      return EventType.PACKETLOG.toString();
   }

   @Override
   protected void retrieveLogs(HostUpdaterJob job, Host stateHost, Host configurationHost, int origin, int hostAssetValue, int maxPasses, List<IJsonEventPublisher> publishers) throws Exception {
       NetworkHost networkConfigurationHost = (NetworkHost) configurationHost.getExtension(NetworkPluginConstants.NAMESPACE);
       NetworkHost networkStateHost = (NetworkHost) stateHost.getExtension(NetworkPluginConstants.NAMESPACE);
       CommandProtocolSession protocolSession = job.getSession();

      // Defaults that stay in force for any setting not loaded before an exception below; a
      // collectSetting of 0 skips fetching entirely.
      int maxPerPass = 1000;
      int collectSetting = 0;
      int batchInsertPerPass = 50;
      boolean enforceMaxOnServer = false;
      List<Integer> eventNumPerBatch = new ArrayList<>();
      try {
         Integer hostID = configurationHost.getHostID();
         Integer securityProfileID = configurationHost.getSecurityProfileID();
         List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, job.context);
         collectSetting = Settings.loadHostSettingWithSecurityProfile(FirewallSettingHidden.collectFullPacketLogs, hostID, securityProfileChain, job.context).getValueAsInt();
         maxPerPass = loadMaxEventsPerPass(FirewallSettingHidden.maxPacketLogsPerPass, FirewallSettingHidden.maxPacketLogsPerPassT0Override, hostID, securityProfileChain, job.context);
         enforceMaxOnServer = Settings.loadHostSettingWithSecurityProfile(FirewallSettingHidden.enforceMaxLogsPerPassOnServer, hostID, securityProfileChain, job.context).getValueAsBoolean();
        String batchInsertPerRunOverride = Settings.loadSystemSetting(FirewallSettingHidden.packetLogsPerBatchOverride, job.context).getValueAsString();
         // A null or empty system override keeps 50 per batch; a non-numeric one throws
         // NumberFormatException, caught below after the earlier settings were already assigned.
         if ((batchInsertPerRunOverride != null) && (batchInsertPerRunOverride.length() > 0)) {
            batchInsertPerPass = Integer.parseInt(batchInsertPerRunOverride);
         }
      } catch (Exception e) {
         log.error("Exception caught loading packet logging settings.", e);
      }
      if (collectSetting > 0) {
         // One connection serves every pass, the publishers and the host saves, and is closed even
         // when a ProtocolException escapes.
         try (TNConnection connection = job.context.beginConnection()) {
            int pass = 0;
            boolean finished = false;
            while (!finished) {
                NetworkCounterTracker counterTracker = new NetworkCounterTracker();
                List<JSONEvent> packetLogs = new ArrayList<>();
                fetchLogs(protocolSession, packetLogs, networkStateHost, networkConfigurationHost, hostAssetValue, maxPerPass, enforceMaxOnServer, batchInsertPerPass, origin, counterTracker, connection);
               // An empty pass ends the loop before postPublishActions, so the host is not saved
               // and no batch size is recorded for it.
               if (packetLogs.isEmpty()) {
                  break;
               }
               // A batch smaller than maxPerPass makes this the last pass; a full one lets another
               // pass run.
               if (packetLogs.size() < maxPerPass) {
                  finished = true;
               }
               // Only setting 1 publishes; other positive values still fetch the entries and run
               // postPublishActions, but the events are not handed to any publisher.
               if (collectSetting == 1) {
                  if ((publishers!= null)) {
                      for(IJsonEventPublisher publisher: publishers)
                          publisher.publishJsonLogs(packetLogs, connection);
                  }
               } else {
                  if (log.isTraceEnabled()) {
                     log.trace("Skipped saving " + packetLogs.size() + " packet logs for host " + stateHost.getName());
                  }
               }
               // Setting 3 also drops the tracker, so postPublishActions leaves the counters alone
               // for this pass.
               if (collectSetting == 3) {
                  counterTracker = null;
               }
               postPublishActions(job, packetLogs, networkStateHost, counterTracker, connection);
               eventNumPerBatch.add(packetLogs.size());
               pass++;
               // Up to maxPasses + 1 passes run: with maxPasses 2, passes 0, 1 and 2 run and this
               // check stops the loop when pass becomes 3.
               if (pass > maxPasses) {
                  break;
               }
            }
            collectHBEventsStats(eventNumPerBatch, job.context.getTenantInfo().getID());
          } catch (ProtocolException e) {
              log.debug("Error retrieving events from agent", e);
              throw e;
         }
      }
   }

    /**
     * Fills events with one pass's worth of converted entries. After a non-empty result the mark
     * is left for postPublishActions to move; after an empty or unusable one this method may move
     * it itself.
     */
    private void fetchLogs(CommandProtocolSession protocolSession, List<JSONEvent> events, NetworkHost stateHost, NetworkHost configurationHost, int hostAssetValue, int maxPerPass, boolean enforceMaxOnServer, int batchInsertPerPass, int origin, NetworkCounterTracker counterTracker, TNConnection connection) throws Exception {
        // Time zero stands for an unknown agent clock; the later checks only use timeAtAgent once
        // the fetch call has left it above zero.
        Date timeAtAgent = new Date(0);
        String logData = null;
        Date getLogDataSince = stateHost.getLastPacketLogFetch();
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
        logData = protocolSession.getPacketLogData(getLogDataSince, null, true, timeAtAgent, maxPerPass);
        stateHost.setLastAgentCommunication(new Date());
        if (StringUtils.isEmpty(logData)) {
            // Example: starting at 12:00:08 with the agent at 12:10:00, the mark becomes 12:09:30;
            // with the agent at 12:00:20 the backdated 11:59:50 is not later, so the mark stays.
            if (timeAtAgent.getTime() > 0) {
                Date lastRecordDate = new Date(timeAtAgent.getTime() - LOG_FETCH_BACKDATE_MILLISEC);
                if (lastRecordDate.getTime() > getLogDataSince.getTime()) {
                    stateHost.setLastPacketLogFetch(lastRecordDate);
                }
            }
            return;
        }
        // The filter cache is only loaded once there is data, and before the tracker is handed to
        // the recording info below.
        counterTracker.initPacketFilterCache(configurationHost, connection);
        // The pattern also swallows whitespace right before each newline, so a carriage return
        // does not stay on the end of a line.
        String[] logs = logData.split("\\s*\n");
        Integer configurationHostID = configurationHost.getHostID();
        if (log.isTraceEnabled()) {
            log.trace("About to record " + logs.length + " packet logs for host '" + stateHost.getName() + "', batchInsertPerRun: " + batchInsertPerPass);
        }
        AgentLogRecordingInfo logRecordingInfo = new AgentLogRecordingInfo();
        // Host ID, asset value, origin, tracker and the action rank map travel into every
        // conversion through the params map as logRecordingInfo.
        logRecordingInfo.initAgentLogRecordingInfo(configurationHostID, hostAssetValue, connection, origin, counterTracker);
        logRecordingInfo.setPacketActionToRankMap(PacketFilterPeer.getActionToRankMap(connection));
        PacketLogAggregator aggregator = new PacketLogAggregator(logs.length, new PacketLogAggregatorFilter());
        // Trimming needs the server-side setting, a positive maximum and more than twice that many
        // lines: with maxPerPass 1000, 2001 lines are trimmed while 2000 are all converted.
        if (enforceMaxOnServer && (maxPerPass > 0) && (logs.length > 2 * maxPerPass)) {
            limitPacketLogCount(logs, stateHost, maxPerPass, logRecordingInfo, aggregator, connection);
        } else {
            for (String logString : logs) {
               Map<String, Object> params = new HashMap<>();
               params.put("tenantID", connection.getTenantInfo().getID());
               params.put("logString", logString);
               params.put("logRecordingInfo", logRecordingInfo);
               params.put("tnSession", connection);
               JSONEvent pl = converter.toJsonEvent(params);
               if (pl != null) {
                  aggregator.process(pl);
               }
            }
        }
        // The events handed back are what the aggregator holds after processing, not the raw
        // conversions; lines that convert to null never reach it.
        events.addAll(aggregator.values());
        // If no line produced an event but the agent clock is known, the mark advances by the same
        // backdated rule as for an empty response.
        if (events.isEmpty() && (timeAtAgent.getTime() > 0)) {
            Date lastRecordDate = new Date(timeAtAgent.getTime() - LOG_FETCH_BACKDATE_MILLISEC);
            if (lastRecordDate.getTime() > getLogDataSince.getTime()) {
                stateHost.setLastPacketLogFetch(lastRecordDate);
            }
        }
    }

    /**
     * When the agent sent far more logs than the max, keep only about the max number, earliest first:
     * 1) order events by driver time and skip events past the latest kept second
     * 2) once the max is reached, keep the remaining events of that same second
     */
    protected void limitPacketLogCount(String[] logs, NetworkHost stateHost, int maxPerPass, AgentLogRecordingInfo logRecordingInfo, PacketLogAggregator aggregator, TNConnection connection) {
        log.debug("Host '" + stateHost.getName() + "' sent us " + logs.length + " packets; we asked for max of " + maxPerPass);
        // Orders by DriverTime ascending, so poll gives the earliest entry and peekLast the
        // latest; dividing DriverTime by 1,000,000 gives the second used for grouping.
        Comparator<JSONEvent> eventComparator = Comparator.comparingLong(evt -> evt.getPropertyAsLong("DriverTime"));
        // expectedSize only presizes the queue; with no maximum size set, it can grow past
        // maxPerPass.
        MinMaxPriorityQueue<JSONEvent> orderedLogs = MinMaxPriorityQueue.orderedBy(eventComparator).expectedSize(maxPerPass).create();
        int ignored = 0;
        for(String logString : logs) {
            Map<String, Object> params = new HashMap<>();
            params.put("tenantID", connection.getTenantInfo().getID());
            params.put("logString", logString);
            params.put("logRecordingInfo", logRecordingInfo);
            params.put("tnSession", connection);
            JSONEvent pl = converter.toJsonEvent(params);
            Long packetTime = null;
            if (pl != null ) {
                packetTime = pl.getPropertyAsLong("DriverTime");
            }
            if (packetTime != null) {
                // Example with maxPerPass 3: once four entries are queued and the latest is in
                // second 7, an entry in second 9 is skipped, but one in second 7 or earlier is
                // still added.
                if (orderedLogs.size() > maxPerPass) {
                    long lastSecond = orderedLogs.peekLast().getPropertyAsLong("DriverTime") / 1000000L;
                    if ((packetTime / 1000000L) > lastSecond) { // Ignore logs that are out of the max second
                        continue;
                    }
                }
                orderedLogs.add(pl);
            } else {
                ignored++;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Initial trimming resulted in " + orderedLogs.size() + " packetlogs, ignored " + ignored + " packet logs from host " + stateHost.getName());
        }
        int count = 0;
        long lastSecond = -1L;
        JSONEvent evt;
        // Example with maxPerPass 3 and queued seconds 5, 5, 6, 6, 7: the first three are
        // processed and lastSecond becomes 6, the fourth in second 6 is processed too, and the
        // entry in second 7 stops the loop.
        while ((evt = orderedLogs.poll()) != null) {
            // if we've encountered the max time and are in a new second, stop
            long evtSecond = evt.getPropertyAsLong("DriverTime") / 1000000L;
            if ((lastSecond > 0) && (evtSecond > lastSecond)) {
                break;
            }
            aggregator.process(evt);
            count++;
            if (lastSecond < 0 && (count >= maxPerPass)) {
                lastSecond = evtSecond;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Final trimming resulted in " + count + " packetlogs, ignored " + ignored + " packet logs from host " + stateHost.getName());
        }
    }

    /**
     * Runs after each non-empty batch, published or not: moves the fetch mark to the newest
     * LogDate when the tenant allows it, records that date as the host's most recent packet event,
     * saves the host and then updates counters.
     */
    private void postPublishActions(HostUpdaterJob job, List<JSONEvent> packetLogs, NetworkHost stateHost, NetworkCounterTracker counterTracker, TNConnection connection) throws Exception {
        packetLogs.stream().max((a, b) -> a.getPropertyAsDate("LogDate").compareTo(b.getPropertyAsDate("LogDate"))).ifPresent(d -> {
            if (shouldSaveLastEventIdForTenant(connection.getTenantInfo().getID())) {
                stateHost.setLastPacketLogFetch(d.getPropertyAsDate("LogDate"));
            }
            stateHost.setMostRecentPacketEvent(d.getPropertyAsDate("LogDate"));
        });
        // The host is saved each time, carrying the mark, the most recent event date and the last
        // agent communication time set in fetchLogs.
        stateHost.save(connection);
      if (log.isTraceEnabled()) {
         log.trace("Most recent packet log for host ID " + stateHost.getName() + " set to " +  stateHost.getLastPacketLogFetch());
      }

      if (counterTracker != null) {
          counterTracker.addToCounters(packetLogs, true, connection);
          writeCounters(job, counterTracker, connection);
      } else {
         if (log.isTraceEnabled()) {
            log.trace("Skipped incrementing counter for host ID " + stateHost.getName() + " for " + packetLogs.size() + " packet logs");
         }
      }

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
