package com.pelsavio.manager.core.cloud;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.connector.common.job.ConnectorSyncSpoolerThread.IConnectorSyncSpoolerThreadSettingProvider;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The real-time synchronization of a cloud account: on each manager node, a background thread for
 * each account whose real-time flag is on (Cloud.createSynchronizedThread) that syncs the
 * account's group (CloudSync.doLockedSync, which records a failure in the account's status) at its
 * start and again after each sync interval. It ends when the account is gone or its flag is off.
 * The core starts one for each such account of each tenant at a full start; RESTART_CLOUD_THREAD
 * (an account's ID, or none for all of the tenant's), sent when an account is added, changed or
 * removed, stops them and starts them again on every node.
 */
public class CloudThread extends Thread {
    private static final Log log = LogFactory.getLog(CloudThread.class);

    /** How long after a sync the account is synced again, ms: the cloud connectors' sync interval. */
    static final long SYNC_MS = IConnectorSyncSpoolerThreadSettingProvider.DEFAULT_SPOOLER_CONNECTOR_SYNC_INTERVAL_SECOND * 1000L;

    /** The running threads, by tenant and account ID. */
    private static final Map<String, CloudThread> threads = new HashMap<>();

    private final Integer cloudID;
    private final Context context;
    private volatile boolean stopped;

    private CloudThread(Integer cloudID, Context context) {
        super("cloud thread " + context.getTenantInfo().getID() + "/" + cloudID);
        this.cloudID = cloudID;
        this.context = context;
        setDaemon(true);
    }

    /** Has RESTART_CLOUD_THREAD processed on this node and starts the threads of all accounts. */
    public static void startAll() throws SQLException {
        ManagerMessages.Type.RESTART_CLOUD_THREAD.setMessageProcessorOfEveryNode((message, tenantContext) -> restart(message.getFlags(),
                tenantContext));
        for (TenantInfo tenantInfo : Tenants.getAllActiveTenantInfo()) {
            restart(null, Tenants.getTenantSystemContext(tenantInfo));
        }
    }

    /** Stops every thread (each ends after its current sync). */
    public static synchronized void stopAll() {
        threads.values().forEach(CloudThread::stopThread);
        threads.clear();
    }

    /**
     * Stops the thread of the tenant's account (of all its accounts when cloudID is null) and
     * starts one again for each that still exists with its real-time flag on.
     */
    static synchronized void restart(String cloudID, Context context) throws SQLException {
        String tenant = context.getTenantInfo().getID() + "/";
        List<Cloud> clouds;
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = new Criteria(new Where(Cloud.CREATESYNCHRONIZETHREAD, true));
            if (cloudID != null) {
                criteria.and(new Where(Cloud.CLOUDID, Integer.valueOf(cloudID)));
            }
            clouds = CloudPeer.doSelect(criteria, connection);
        }
        threads.entrySet().removeIf(entry -> {
            boolean restarted = cloudID == null ? entry.getKey().startsWith(tenant) : entry.getKey().equals(tenant + cloudID);
            if (restarted) {
                entry.getValue().stopThread();
            }
            return restarted;
        });
        for (Cloud cloud : clouds) {
            CloudThread thread = new CloudThread(cloud.getCloudID(), context);
            threads.put(tenant + cloud.getCloudID(), thread);
            thread.start();
        }
    }

    private synchronized void stopThread() {
        stopped = true;
        notifyAll();
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                if (!sync()) {
                    return;
                }
            } catch (Exception ex) {
                if (stopped) {
                    return;
                }
                log.warn("Cloud account " + cloudID + " not synchronized: " + ex + "; trying again in " + SYNC_MS / 1000 + " s");
            }
            synchronized (this) {
                try {
                    if (!stopped) {
                        wait(SYNC_MS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Syncs the account's group.
     *
     * @return false when the account is gone or its real-time flag is off
     */
    private boolean sync() throws Exception {
        List<Cloud> clouds;
        try (TNConnection connection = context.beginConnection()) {
            clouds = CloudPeer.doSelect(new Criteria(new Where(Cloud.CLOUDID, cloudID)), connection);
        }
        if (clouds.isEmpty() || !Boolean.TRUE.equals(clouds.get(0).getCreateSynchronizeThread())) {
            stopped = true;
            return false;
        }
        CloudSync.getInstance().doLockedSync(context, clouds.get(0).getHostGroupID());
        return true;
    }
}
