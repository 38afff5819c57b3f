/*
 * Fetches log inspection events from a host's agent in batches, converts each one to a JSON event,
 * gives each batch to the publishers and records progress on the host's log inspection extension.
 * retrieveLogs loads the collect and per-pass settings through the security profile chain, then
 * loops. In each pass, fetchLogs asks the agent for events starting from the stored last event ID
 * and returns the highest ID it saw; the publishers get the batch; then postPublishActions stores
 * that ID, the fetch time and the rule counters. The loop stops on an empty batch, a batch smaller
 * than the per-pass limit, or once the pass count exceeds maxPasses. updateHostFromAgentDatabase
 * tracks the agent database GUID and clears the stored event ID whenever that GUID changes.
 */
package com.pelsavio.ds.loginspection.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.protocol.objects.Database;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionEvent;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionSessionUtilities;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingHidden;
import com.pelsavio.ds.loginspection.util.LogInspectionCounterTracker;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionHostUpdaterGetLogs extends HostUpdaterCommandGetLogs.HostLogRetriever {
    protected static final Log log = LogFactory.getLog(LogInspectionHostUpdaterGetLogs.class);
    
    /**
     * Turns one agent protocol event plus its parameter map into a JSONEvent.
     */
    private IEventConverter converter;
    public LogInspectionHostUpdaterGetLogs(IEventConverter converter) {
        this.converter = converter;
    }
    
    /**
     * Is this refresh supported on this host?
     */
    public boolean isFeatureSupportedOnHost (Host stateHost, Context context) {
        // Needs both an active, capable LI license for the context and a cached agent version no
        // older than the one supporting log inspection.
        return
                stateHost.featureLicenseActiveAndCapable(LogInspectionPluginConstants.LI, context)
                && stateHost.agentVersionAtLeastCached(LogInspectionPluginConstants.agentVersionSupportingLogInspection);
    }    
    
    /**
     * After fetching from agent, does database need to be rebuilt?  Typically it does.
     */
    public boolean fetchRequiresDatabaseSynch () {
        return true;
    }

    public ModuleCode getModuleCode() {
        return LogInspectionPluginConstants.LI;
    }

    @Override
    public String getEventType() {
        return EventType.LOGINSPECTION.toString();
    }

    protected void retrieveLogs(HostUpdaterJob job, Host stateHost, Host configurationHost,
            int origin, int hostAssetValue, int maxPasses, List<IJsonEventPublisher> publishers) throws Exception {
        // Retrieve the log inspection extension of the "state" host.
        LogInspectionHost logInspectionHost = (LogInspectionHost) stateHost.getExtension(LogInspectionPluginConstants.NAMESPACE);
        Integer hostID = logInspectionHost.getHostID();
        Integer securityProfileID = logInspectionHost.getSecurityProfileID();
        // These defaults stand if loading the settings throws SQLException: collecting stays off
        // (0), so nothing is fetched.
        int maxPerPass = 500;
        int collectSetting = 0;
        List<Integer> eventNumPerBatch = new ArrayList<>(); //Used for logging Heartbeat events received per batch

        try {
            // Settings are resolved for the host together with its security profile inheritance
            // chain.
            List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, job.context);
            collectSetting = Settings.loadHostSettingWithSecurityProfile(
                LogInspectionSettingHidden.collectFullLogInspectionEvents, hostID,
                securityProfileChain, job.context).getValueAsInt();
            maxPerPass = loadMaxEventsPerPass(
                LogInspectionSettingHidden.maxLogInspectionEventsPerPass,
                LogInspectionSettingHidden.maxLogInspectionEventsPerPassT0Override,
                hostID, securityProfileChain, job.context);
        } catch (SQLException e) {
            log.error("Exception caught loading log inspection settings.", e);
        }
        //retrieve events if agent settings permit
        try (TNConnection connection = job.context.beginConnection ()) {
		// A collect setting of 0 or below skips fetching and the heartbeat statistics entirely.
		if (collectSetting > 0) {

		    // Batch through the events in a loop
		    int pass = 0;
		    boolean finished = false;
                while (!finished) {
                    List<JSONEvent> events = new ArrayList<JSONEvent>();

                      // Each pass starts from the last event ID on the host extension, which
                      // postPublishActions may have updated after the previous pass.
                      Long lastAgentEventId = fetchLogs(job.getSession(), events, logInspectionHost, hostAssetValue, maxPerPass, connection);

                    // Empty? we are done!
                    if (events.isEmpty()) {
                        break;
                    }
                    // Fewer than max? last round of batches!
                    if (events.size() < maxPerPass) {
                        // For example, with 500 per pass and 120 events returned, this batch is
                        // still published and then the loop ends.
                        finished = true;
                    }
                    // With a null publisher list nothing is published, but the post-publish steps
                    // still run.
                    if(publishers!=null){
                        for(IJsonEventPublisher pub : publishers)
                            pub.publishJsonLogs(events, connection);
                    }
                    //final actions
                      postPublishActions(events, lastAgentEventId, job, logInspectionHost, connection);
                    pass++;
                    //record number of events in this batch:
                      eventNumPerBatch.add(events.size());
                    // conditional failsafe - if true, stop prematurely
                    if (pass > maxPasses) {
                        break;
                    }
                } // end while-loop
                // Receives one size per handled batch for the tenant's heartbeat statistics.
                collectHBEventsStats(eventNumPerBatch, job.context.getTenantInfo().getID());//logging LI hb events

            } // end if
        } catch (ProtocolException e) {
                // Logged and rethrown; try-with-resources still closes the connection.
                log.error("Error retrieving events from agent", e);
                throw e;
        }

    }
    private Long fetchLogs(CommandProtocolSession protocolSession,  List<JSONEvent> events, LogInspectionHost host,
                           int hostAssetValue, int maxPerPass, TNConnection connection) throws ProtocolException, SQLException {

        // Fail safe for hostAssetValue
        if (hostAssetValue < 0) {
            // Negative asset values become 1. Values above the short range wrap when narrowed,
            // e.g. 40000 becomes -25536.
            hostAssetValue = 1;
        }
        short hostAssetValueShort = Integer.valueOf(hostAssetValue).shortValue(); // transformation because interface requires short as param


        // A null stored ID is treated as 0.
        Long initialLastLogInspectionEventID = 0L;
        if (host.getLastLogInspectionEventID() != null) {
            initialLastLogInspectionEventID = host.getLastLogInspectionEventID();
        }
        Collection<LogInspectionEvent> logInspectionEvents;
        try {
            logInspectionEvents = LogInspectionSessionUtilities.getLogInspectionEvents(protocolSession, initialLastLogInspectionEventID, maxPerPass);
        }
        catch (ProtocolException e) {
            log.error("Error fetching log inspection events from agent", e);
            throw e;
        }
        // Set only after the agent call succeeds; it is written to the database only when
        // postPublishActions saves the host.
        host.setLastAgentCommunication(new Date ());


        // The result starts at the initial ID, so a null or empty result returns that ID
        // unchanged.
        Long currentLogInspectionEventID = initialLastLogInspectionEventID;
        // are there any log inspection events retrieved from the agents?
        if (logInspectionEvents != null) {
            // The level-to-rank map is loaded once per batch and shared by all of its events.
            Map<Integer, Integer> levelToRankMap = LogInspectionEventPeer.getLevelToRankMap(connection);
            for (LogInspectionEvent alae : logInspectionEvents) {
                // A fresh parameter map for each event carries the tenant, host, asset value, rank
                // map and the raw protocol event to the converter.
                Map<String,Object> params=new HashMap<>();
                params.put("tenantID", connection.getTenantInfo().getID());
                params.put("hostID", host.getHostID());
                params.put("hostAssetValue", new Short(hostAssetValueShort));
                params.put("levelToRankMap", levelToRankMap);
                params.put("protocolObject", alae);
                events.add(converter.toJsonEvent(params));
                // Keeps the largest ID seen, e.g. starting at 100 with IDs 101, 103 and 102, the
                // result is 103.
                if (alae.getLogInspectionEventId() > currentLogInspectionEventID) {
                    currentLogInspectionEventID = alae.getLogInspectionEventId();
                }
            }
        }
        return currentLogInspectionEventID;
    }

    private void postPublishActions(List<JSONEvent> events, Long lastAgentEventId, HostUpdaterJob job, LogInspectionHost host, TNConnection connection) throws Exception{
    	//savepoint for saving last event id:
        if(events!=null && !events.isEmpty()){

    	        // The last event ID is stored only when the tenant check passes, but the fetch
    	        // time, save and counters happen for any non-empty batch.
    	        if(shouldSaveLastEventIdForTenant(connection.getTenantInfo().getID())){
    	            host.setLastLogInspectionEventID(lastAgentEventId);
    	        }

    	    // timestamp it
    	    Date d = new Date();
            host.setLastLogInspectionLogFetch(d);
            // This save also writes the last-communication time set in fetchLogs.
            host.save(connection);

            // A new tracker for each batch loads the rule cache for the host before the batch's
            // events are counted, then the counters are written.
            LogInspectionCounterTracker counterTracker = new LogInspectionCounterTracker();
            counterTracker.initLogInspectionRuleCache(host, connection);
            counterTracker.addToCounters(events, true, connection);
            writeCounters(job, counterTracker, connection);
        }
    }
    
   /**
    * Name of the local agent database used by this feature
    */
    public String getDatabaseName() {
        return "lca";
    }

    /**
     * Check if agent has been reset (database contents changed) and update database if needed.
     * If agent has been reset, it is necessary to start this feature from scratch
     */
    @Override
    public HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult updateHostFromAgentDatabase(Host host, Database database,
                                                                                    ILimitedContext context, TNSession session) {
        boolean changes = false;
        LogInspectionHost logInspectionHost = (LogInspectionHost) host.getExtension(LogInspectionPluginConstants.NAMESPACE);
        // An empty stored GUID is treated as the first contact: the agent's GUID is recorded and
        // the last event ID is left alone.
        if (logInspectionHost.getLocalLogInspectionDatabaseGUID().length() == 0) {
                //this should be first time records on agent...save it and we are done
                log.debug("Recording first local GUID for database : " + database.getName() + " with GUID: " + database.getGuid());
                logInspectionHost.setLocalLogInspectionDatabaseGUID (database.getGuid());
                changes = true;
        } else if (!logInspectionHost.getLocalLogInspectionDatabaseGUID().equals (database.getGuid())) {
                //guid changed
                if (VirtualUtilities.wasRecentVMotion(host, context)) {
                    //this host was vmotioned recently. Agent reset can be legitimately assumed.
                    log.debug("Agent reset of database detected.  Database " + database.getName() + " changed from GUID: " + logInspectionHost.getLocalLogInspectionDatabaseGUID() + " to GUID: " + database.getGuid());
                }else{
                    //this is not a vmotioned host.  Agent reset should never occur.
                    log.warn("Agent reset of database detected.  Database " + database.getName() + " changed from GUID: " + logInspectionHost.getLocalLogInspectionDatabaseGUID() + " to GUID: " + database.getGuid());
                }
                //Either way, reset the last event ID and record the new GUID.
                logInspectionHost.setLastLogInspectionEventID (null);
                // With the last event ID cleared, the next fetchLogs call starts from 0.
                logInspectionHost.setLocalLogInspectionDatabaseGUID (database.getGuid());
                changes = true;
        }
        // HOST_UPDATED whenever a GUID was recorded or replaced, otherwise NO_CHANGES.
        return
            changes?
                HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.HOST_UPDATED:
                HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.NO_CHANGES;
    }
}
