/*
 * Reprocesses each tenant's stored alerts by running every registered alert type's algorithm over
 * data shared for that tenant. Callers either poke a tenant, which queues its ID for one lazily
 * started daemon thread, or call inlineUpdate to process in their own thread. Both paths end in
 * process, which serialises runs per tenant through a per-tenant lock, installs missing
 * configurations, loads shared and per-namespace data, and afterwards increments a per-tenant
 * counter the screens poll. stop ends the thread, and a poke after the thread has ended starts a
 * new one.
 */
package com.dranotix.manager.core.alerts;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.alerts.alerttypes.AlertProcessingAlgorithm;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertDataFactories;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IManagerNode;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the stored alerts of each tenant up to date. A change that may raise or clear alerts pokes the
 * tenant; a background thread then runs every registered alert type's algorithm for it. {@link
 * #inlineUpdate(ILimitedContext)} runs them at once, in the caller's thread. Each run moves the tenant's
 * processed ID on, which tells the screens to refresh.
 */
public class Alerts {

    protected static final Log log = LogFactory.getLog(Alerts.class);

    /**
     * Queued tenant IDs in poke order; being a set, repeated pokes before a run queue a tenant
     * once. Its monitor guards the queue and the worker field and carries the wait/notify with the
     * worker.
     */
    private static final Set<Integer> pokedTenantIDs = new LinkedHashSet<Integer>();
    /**
     * Per-tenant run counters, created on the first completed run.
     */
    private static final Map<Integer, AtomicLong> processedIDs = new ConcurrentHashMap<Integer, AtomicLong>();
    /**
     * One lock object per tenant, created on demand and never removed, so inline and background
     * runs for one tenant cannot overlap while different tenants can run in parallel.
     */
    private static final Map<Integer, Object> tenantLocks = new ConcurrentHashMap<Integer, Object>();
    /**
     * Read and replaced only inside startWorker, which runs under the queue's monitor.
     */
    private static Thread worker;
    /**
     * Volatile so the worker's outer loop sees the write made by stop.
     */
    private static volatile boolean stopping = false;

    /**
     * What all alert types decide with: the tenant's hosts, which hosts use each policy, and the manager
     * nodes.
     */
    public static class SharedData implements IAlertDataShared {
        private final List<Host> hosts;
        /**
         * Maps each security profile ID to the IDs of hosts using it; hosts with no profile are
         * left out.
         */
        private final Map<Integer, Set<Integer>> securityProfileIDToHostID = new HashMap<Integer, Set<Integer>>();
        private final List<? extends IManagerNode> managerNodes;

        public SharedData(List<Host> hosts, List<? extends IManagerNode> managerNodes) {
            this.hosts = hosts;
            this.managerNodes = managerNodes;
            for (Host host : hosts) {
                if (host.getSecurityProfileID() != null) {
                    securityProfileIDToHostID.computeIfAbsent(host.getSecurityProfileID(), k -> new HashSet<Integer>()).add(host.getHostID());
                }
            }
        }

        public static SharedData load(ILimitedContext context, TNSession session) throws SQLException {
            // Hosts come from the tenant session without hidden ones, while manager nodes are read
            // over a separate T0 connection that is closed before the data is built.
            List<Host> hosts = HostPeer.doSelectNoHidden(new Criteria(), session);
            List<ManagerNode> nodes;
            try (T0Connection t0Connection = context.beginT0Connection()) {
                nodes = ManagerNodePeer.doSelect(new Criteria(), t0Connection);
            }
            return new SharedData(hosts, nodes);
        }

        public List<? extends IHost> getHosts() {
            return hosts;
        }

        public Map<Integer, Set<Integer>> getMapSecurityProfileIDToHostID() {
            return securityProfileIDToHostID;
        }

        public List<? extends IManagerNode> getManagerNodes() {
            return managerNodes;
        }
    }

    /**
     * Has the alerts of the context's tenant processed soon, on the alert thread.
     */
    public static void poke(ILimitedContext context) {
        Integer tenantID = context.getTenantInfo().getID();
        synchronized (pokedTenantIDs) {
            // Adding a tenant that is already queued changes nothing, so a burst of pokes
            // collapses into one run.
            pokedTenantIDs.add(tenantID);
            // Starting under the monitor means two pokes cannot both find no live worker and start
            // two threads.
            startWorker();
            // Wakes the worker if it is waiting on an empty queue.
            pokedTenantIDs.notifyAll();
        }
    }

    /**
     * Processes the alerts of the context's tenant now.
     */
    public static void inlineUpdate(ILimitedContext context) {
        try {
            // Failures are logged rather than thrown, so a caller such as a dismissal is not
            // failed by processing.
            process(context);
        } catch (Exception ex) {
            log.error("Unable to process the alerts of tenant " + context.getTenantInfo().getID(), ex);
        }
    }

    /**
     * How many times the tenant's alerts were processed; the screens compare it to know when to refresh.
     */
    public static long getProcessedID(Integer tenantID) {
        AtomicLong id = processedIDs.get(tenantID);
        return id == null ? 0 : id.get();
    }

    private static void startWorker() {
        // The isAlive check lets a poke replace a thread that has already ended, e.g. after stop.
        if (worker != null && worker.isAlive()) {
            return;
        }
        // Reset so a new thread does not exit at once after an earlier stop.
        stopping = false;
        worker = new Thread("AlertProcessor") {
            @Override
            public void run() {
                while (!stopping) {
                    Integer tenantID;
                    synchronized (pokedTenantIDs) {
                        // Waits in a loop so spurious wakeups and interrupts go back to waiting;
                        // it leaves only when a tenant is queued or stop was called.
                        while (!stopping && pokedTenantIDs.isEmpty()) {
                            try {
                                pokedTenantIDs.wait();
                            } catch (InterruptedException ex) {
                                // checked by the loop
                            }
                        }
                        if (stopping) {
                            return;
                        }
                        // Takes the oldest queued tenant and removes it before processing, so a
                        // poke during the run queues the tenant again for a further run.
                        tenantID = pokedTenantIDs.iterator().next();
                        pokedTenantIDs.remove(tenantID);
                    }
                    try {
                        // Runs outside the queue monitor so pokes are not blocked, using the
                        // tenant's system context rather than the caller's.
                        process(Tenants.getTenantSystemContext(tenantID));
                    } catch (Exception ex) {
                        log.error("Unable to process the alerts of tenant " + tenantID, ex);
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Ends the alert thread.
     */
    public static void stop() {
        synchronized (pokedTenantIDs) {
            stopping = true;
            // Clearing drops tenants queued but not yet taken; a run already in progress finishes.
            pokedTenantIDs.clear();
            pokedTenantIDs.notifyAll();
        }
    }

    /**
     * Runs every registered alert type for the context's tenant. One tenant is processed by one thread at a
     * time; an alert type that fails is logged and the others still run.
     */
    public static void process(ILimitedContext context) throws SQLException {
        Integer tenantID = context.getTenantInfo().getID();
        // computeIfAbsent on the concurrent map hands every thread the same lock object for a
        // tenant.
        Object lock = tenantLocks.computeIfAbsent(tenantID, k -> new Object());
        synchronized (lock) {
            try (TNConnection connection = context.beginConnection()) {
                SharedData shared = SharedData.load(context, connection);
                Map<String, AlertTypeConfiguration> configs = new HashMap<String, AlertTypeConfiguration>();
                for (AlertTypeConfiguration config : AlertTypeConfigurationPeer.doSelect(new Criteria(), connection)) {
                    // Keyed as namespace and resource key joined by a colon, the same form used to
                    // look each type up below.
                    configs.put(config.getNamespace() + ":" + config.getResourceKey(), config);
                }
                Map<Namespace, IAlertData> moduleData = new HashMap<Namespace, IAlertData>();
                // Iterates over a copy of the registered types.
                for (AbstractAlertType<?> alertType : new ArrayList<AbstractAlertType<?>>(AllAlertTypes.getAll())) {
                    // T0-only types are skipped unless this context is T0.
                    if (alertType.isT0Only(context) && !context.isT0()) {
                        continue;
                    }
                    try {
                        AlertTypeConfiguration config = configs.get(alertType.getNamespace().toString() + ":" + alertType.getKey());
                        if (config == null) {
                            // A type with no configuration gets one installed over this connection
                            // before its first run.
                            config = AlertUtilities.installAlertType(alertType, alertType.getNamespace(), connection);
                        }
                        IAlertProcessingAlgorithm algorithm = alertType.getAlertProcessingAlgorithm();
                        // A type without the manager's algorithm class is given a fresh one,
                        // stored on the type so later runs reuse it.
                        if (!(algorithm instanceof AlertProcessingAlgorithm)) {
                            algorithm = new AlertProcessingAlgorithm();
                            alertType.setAlertProcessingAlgorithm(algorithm);
                        }
                        // Namespace data is loaded at most once per run and shared by all types of
                        // that namespace.
                        IAlertData data = getModuleData(alertType.getNamespace(), moduleData, shared, connection);
                        ((AlertProcessingAlgorithm) algorithm).process(alertType, config, shared, data, connection);
                    } catch (Exception ex) {
                        // One failing type is logged and the loop goes on with the next.
                        log.error("Unable to process alert type " + alertType.getKey() + " for tenant " + tenantID, ex);
                    }
                }
            }
            // Incremented once the connection is closed, even when some types failed; an exception
            // from loading the shared data or configurations skips it and reaches the caller.
            processedIDs.computeIfAbsent(tenantID, k -> new AtomicLong()).incrementAndGet();
        }
    }

    private static IAlertData getModuleData(Namespace namespace, Map<Namespace, IAlertData> cache, IAlertDataShared shared, TNSession session)
            throws SQLException {
        // containsKey rather than a null check, so a namespace with no factory caches null and is
        // not looked up again in this run.
        if (cache.containsKey(namespace)) {
            return cache.get(namespace);
        }
        IAlertDataFactory factory = AllAlertDataFactories.getDataFactory(namespace);
        IAlertData data = null;
        if (factory != null) {
            data = factory.getData();
            // The new data object is loaded from the shared data before it is cached.
            data.loadData(shared, session);
        }
        cache.put(namespace, data);
        return data;
    }
}
