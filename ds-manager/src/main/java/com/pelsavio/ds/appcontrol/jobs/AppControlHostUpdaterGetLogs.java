/*
 * Plugs Application Control into the host log retrieval step of a host update job. Retrieval is
 * offered only to hosts whose app control license is active and capable, and for such a host it
 * fetches pending inventory items from the agent when the host's extension says more remain.
 * Separately, updateHostFromAgentDatabase compares the agent's database GUID with the one stored
 * on the host, recording it on first contact and clearing the last event ID when it changes.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.protocol.objects.Database;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlFetchInventoryHelper;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.publish.IJsonEventPublisher;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Log retriever for Application Control; fetches pending inventory items from the agent.
 *
 */
public class AppControlHostUpdaterGetLogs extends HostUpdaterCommandGetLogs.HostLogRetriever {
    protected static final Log log = LogFactory.getLog(AppControlHostUpdaterGetLogs.class);

    public AppControlHostUpdaterGetLogs() {
        super();
    }

    /**
     * Requires both an active license and host capability for the AC module.
     */
    public boolean isFeatureSupportedOnHost(Host stateHost, Context context) {
        return stateHost.featureLicenseActiveAndCapable(AppControlPluginConstants.AC, context);
    }

    public boolean fetchRequiresDatabaseSynch() {
        return true;
    }

    public ModuleCode getModuleCode() {
        return AppControlPluginConstants.AC;
    }

    public String getEventType() {
        return EventType.APPCONTROL.toString();
    }


    protected void retrieveLogs(HostUpdaterJob job,
                                 Host stateHost,
                                 Host configurationHost,
                                 int origin,
                                 int hostAssetValue,
                                 int maxPasses,
                                 List<IJsonEventPublisher> publishers) throws Exception {

        AppControlHost appControlHost = (AppControlHost) stateHost.getExtension(AppControlPluginConstants.NAMESPACE);
        // Inventory is fetched only while the host's flag for more inventory items is set.
        if(appControlHost.getMoreInventoryItems()) {
            getAppcontrolInventoryItems(job);
        }
    }

    public String getDatabaseName() {
        return "ac";
    }

    @Override
    public HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult updateHostFromAgentDatabase(Host host, Database database, ILimitedContext context, TNSession session) throws SQLException {
        boolean changes = false;
        AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);

        //if we haven't recorded a guid previously, then this is a first time fetch.
        if (appControlHost.getLocalAppControlDatabaseGUID().length() == 0)
        {
            log.debug("Recording first local GUID for database : " + database.getName() + " with GUID: " + database.getGuid());
            // A first fetch stores the GUID but keeps the last event ID, unlike the reset case
            // below.
            appControlHost.setLocalAppControlDatabaseGUID(database.getGuid());
            changes = true;
        }
        //otherwise, if we have previously recorded a guid and it is different then something was reset.
        else if (!appControlHost.getLocalAppControlDatabaseGUID().equals(database.getGuid()))
        {
            log.info("Agent reset of database detected.  Database " + database.getName() +
                    " changed from GUID: " + appControlHost.getLocalAppControlDatabaseGUID() + " to GUID: " + database.getGuid());
            // The last event ID refers to the old database, so it is cleared before the new GUID
            // is stored.
            appControlHost.setLastAppControlEventID(null);
            appControlHost.setLocalAppControlDatabaseGUID(database.getGuid());
            changes = true;
        }
        return changes ? HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.HOST_UPDATED : HostUpdaterCommandGetLogs.HostLogRetrieverAgentDatabaseUpdateResult.NO_CHANGES;
    }

    /**
     * Delegates the whole fetch to an AppControlFetchInventoryHelper built around this job.
     */
    private static void getAppcontrolInventoryItems(HostUpdaterJob job) throws Exception {
        AppControlFetchInventoryHelper appControlFetchInventoryHelper = new AppControlFetchInventoryHelper(job);
        appControlFetchInventoryHelper.fetchInventory();
    }
}
