package com.dranotix.manager.core.virtual;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.manager.core.messaging.ManagerMessages;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.PropertyCollector;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The virtual thread of a vCenter connector: on each manager node, a background thread that
 * watches the connector's vCenter (the property collector's updates of the inventory the sync
 * reads) and syncs the connector's group (VirtualSync.doLockedSync) at the first answer, which
 * holds the whole inventory, and at each change. A vCenter that cannot be reached is tried again
 * after a while. The core starts one for each connector of each tenant at a full start;
 * RESTART_VIRTUAL_THREAD (a connector's ID, or none for all of the tenant's), sent when a
 * connector is added, changed or removed, stops and starts them again on every node.
 */
public class VirtualThread extends Thread
{
    private static final Log log = LogFactory.getLog(VirtualThread.class);

    /** How long one wait for changes lasts, s; a stopped thread ends after it at the latest. */
    static final int WAIT_SECONDS = 60;
    /** How long after a failure the vCenter is tried again, ms. */
    static final long RETRY_MS = 5L * 60 * 1000;

    /** The running threads, by tenant and connector ID. */
    private static final Map<String, VirtualThread> threads = new HashMap<>();

    private final Integer virtualID;
    private final Context context;
    private volatile boolean stopped;

    private VirtualThread(Integer virtualID, Context context)
    {
        super("virtual thread " + context.getTenantInfo().getID() + "/" + virtualID);
        this.virtualID = virtualID;
        this.context = context;
        setDaemon(true);
    }

    /** Has RESTART_VIRTUAL_THREAD processed on this node and starts the threads of all connectors. */
    public static void startAll() throws SQLException
    {
        ManagerMessages.Type.RESTART_VIRTUAL_THREAD.setMessageProcessorOfEveryNode((message, tenantContext) -> restart(message.getFlags(),
                        tenantContext));
        for (TenantInfo tenantInfo : Tenants.getAllActiveTenantInfo())
        {
            restart(null, Tenants.getTenantSystemContext(tenantInfo));
        }
    }

    /** Stops every thread (each ends after its current wait). */
    public static synchronized void stopAll()
    {
        threads.values().forEach(VirtualThread::stopThread);
        threads.clear();
    }

    /**
     * Stops the thread of the tenant's connector (of all its connectors when virtualID is null)
     * and starts one again for each that still exists.
     */
    static synchronized void restart(String virtualID, Context context) throws SQLException
    {
        String tenant = context.getTenantInfo().getID() + "/";
        List<Virtual> virtuals;
        try (TNConnection connection = context.beginConnection())
        {
            virtuals = VirtualPeer.doSelect(virtualID == null ? new Criteria()
                            : new Criteria(new Where(Virtual.VIRTUALID, Integer.valueOf(virtualID))), connection);
        }
        threads.entrySet().removeIf(entry -> {
            boolean restarted = virtualID == null ? entry.getKey().startsWith(tenant) : entry.getKey().equals(tenant + virtualID);
            if (restarted)
            {
                entry.getValue().stopThread();
            }
            return restarted;
        });
        for (Virtual virtual : virtuals)
        {
            VirtualThread thread = new VirtualThread(virtual.getVirtualID(), context);
            threads.put(tenant + virtual.getVirtualID(), thread);
            thread.start();
        }
    }

    private synchronized void stopThread()
    {
        stopped = true;
        notifyAll();
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            try
            {
                watch();
            }
            catch (Exception ex)
            {
                if (stopped)
                {
                    return;
                }
                log.warn("vCenter connector " + virtualID + " not watched: " + ex + "; trying again in " + RETRY_MS / 1000 + " s");
                synchronized (this)
                {
                    try
                    {
                        if (!stopped)
                        {
                            wait(RETRY_MS);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }
    }

    /** Logs in to the vCenter and syncs at each change until stopped (or the connector is gone). */
    private void watch() throws Exception
    {
        Virtual virtual;
        try (TNConnection connection = context.beginConnection())
        {
            virtual = VirtualPeer.retrieveByPK(virtualID, connection);
        }
        catch (ObjectNotFoundSQLException ex)
        {
            virtual = null;
        }
        if (virtual == null)
        {
            // the connector is gone
            stopped = true;
            return;
        }
        try (VirtualConnection connection = new VirtualConnection(virtual, true, context))
        {
            PropertyCollector collector = connection.getServiceInstance().getPropertyCollector();
            collector.createFilter(VirtualUtilities.getFullTreePropertyFilterSpec(connection)[0], true);
            WaitOptions options = new WaitOptions();
            options.setMaxWaitSeconds(WAIT_SECONDS);
            String version = "";
            while (!stopped)
            {
                UpdateSet updates = collector.waitForUpdatesEx(version, options);
                if (updates != null && !stopped)
                {
                    version = updates.getVersion();
                    VirtualSync.doLockedSync(virtual.getHostGroupID(), true, context);
                }
            }
        }
    }
}
