package com.pelsavio.ds.comms;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.protocol.session.AgentCommsTransportOverDB;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the agent listener to the manager: for each agent that connected and proved its
 * identity, finds the agent's computer in its tenant (by the agent GUID of its certificate) and
 * runs the computer's update job over the agent's connection, on a worker thread so that the
 * listener's event loop is not held. While the job runs, the connection is also offered to the
 * computer's queued jobs that wait for its agent. Connections of unknown agents are closed.
 */
public class AgentHeartbeatListener implements IAgentAuthenticatedListener<IAgentCommsTransport> {
    private static final Logger logger = LoggerFactory.getLogger(AgentHeartbeatListener.class);

    private final ExecutorService executor;

    /**
     * @param threadCount how many agent connections are served at once; the others wait
     */
    public AgentHeartbeatListener(int threadCount) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threadCount, threadCount, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "AgentHeartbeat");
                    thread.setDaemon(true);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
    }

    @Override
    public void onAuthSuccess(String traceID, IAgentCommsTransport transport, AgentIdentity agentIdentity) throws AgentAuthListenerException {
        executor.execute(() -> handle(traceID, transport, agentIdentity));
    }

    void handle(String traceID, IAgentCommsTransport transport, AgentIdentity agentIdentity) {
        try {
            String tenantGUID = agentIdentity.getDSMFriendlyTenantGUID();
            SystemContext context = tenantGUID == null ? Tenants.getT0SystemContext() : Tenants.getTenantSystemContextByGUID(tenantGUID);
            if (context == null) {
                logger.warn("Heartbeat from an agent of an unknown tenant; heartbeatID={}, agentIdentity={}", traceID, agentIdentity);
                transport.disconnect();
                return;
            }
            Integer hostID = findHostID(agentIdentity.getDSMFriendlyAgentGUID(), context);
            if (hostID == null) {
                logger.warn("Heartbeat from an agent of no computer; heartbeatID={}, agentIdentity={}", traceID, agentIdentity);
                transport.disconnect();
                return;
            }
            // Queued jobs of the computer that wait for its agent send their requests over this
            // connection while it is open.
            Integer tenantID = context.getTenantInfo().getID();
            AgentCommsTransportOverDB.agentConnected(tenantID, hostID, transport);
            try {
                new HostUpdaterJob(hostID, HostUpdaterJob.Action.CHECK_STATUS, transport, context).run();
            } finally {
                AgentCommsTransportOverDB.agentDisconnected(tenantID, hostID);
            }
        } catch (Exception e) {
            logger.error("Failed to handle heartbeat; heartbeatID={}, agentIdentity={}", traceID, agentIdentity, e);
        } finally {
            if (transport.isConnected()) {
                transport.disconnect();
            }
        }
    }

    private static Integer findHostID(String agentGUID, SystemContext context) throws Exception {
        if (agentGUID == null) {
            return null;
        }
        try (TNConnection connection = context.beginConnection()) {
            List<Host> hosts = HostPeer.doSelectNoHidden(new Criteria(new Where(ComputerIdentityRouter.AGENTGUID, agentGUID)), connection);
            return hosts.size() == 1 ? hosts.get(0).getHostID() : null;
        }
    }

    /**
     * Stops taking connections; those being served end on their own.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
