/*
 * Runs the post processor as one static daemon thread that calls runPass, then sleeps, until stop
 * is called or a newer thread replaces it. Each pass walks every ready tenant, and for every
 * non-T0 selection helper it reads the events past an in-memory mark in ascending ID order and
 * hands them to processBatch. processBatch applies the tenant's future rules, keeps the senders
 * that run on the type, fills summary fields through the provider registered for the type, then
 * sends the batch. The marks live in the static processed map, which waitUntilProcessedForHost
 * polls from other threads; summaryProviders is a static registry guarded by its own monitor.
 */
package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.notifications.AbstractNotificationSender;
import com.dranotix.manager.core.notifications.EventNotificationSender;
import com.dranotix.manager.core.notifications.INotificationSender;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The post processor: a background thread that goes through the events logged since its last pass,
 * for every tenant and every tagging type with a selection helper, applies the tenant's auto tag
 * rules that run on future events, fills the events' summary fields and hands them to the
 * notification senders (syslog, SNS, ...) that run on the type.
 * <p>
 * Where each type's pass got to is kept in memory: at the first pass after the manager started
 * it starts after the newest event, so events are processed once on the node that runs it.
 * {@link #start()} and {@link #stop()} (called by the Scheduler's start and stop) run the thread.
 */
public class PostProcessorThread {

    private static final Log log = LogFactory.getLog(PostProcessorThread.class);

    /**
     * How long the thread rests between passes.
     */
    public static final long DEFAULT_SLEEP_MILLIS = 5000L;

    /**
     * Most events of a type handled in one pass of a tenant.
     */
    public static final int MAX_EVENTS_PER_PASS = 5000;

    /**
     * Fills the summary fields of the events of a type before they are sent.
     */
    public abstract static class SummaryFieldProvider {
        /**
         * Called with the whole batch at once, plus the lists the tenant pass shares, so an
         * implementation can fill many objects without another database read for each one.
         */
        public abstract void populateSummaryFields(List<? extends ITagableObject> objects, Locale locale, List<Administrator> administrators,
                AuditAdministratorProvider aap, boolean populateExtendedDescriptions, List<ManagerNode> managerNodes, AuditManagerNodeProvider amnp,
                List<LightHost> lightHosts, TNSession session) throws SQLException;
    }

    /**
     * Keeps the namespace with each provider so that deregisterAllSummaryProviders can remove
     * everything one namespace added.
     */
    private static final class ProviderRegistration {
        final Namespace namespace;
        final SummaryFieldProvider provider;

        ProviderRegistration(Namespace namespace, SummaryFieldProvider provider) {
            this.namespace = namespace;
            this.provider = provider;
        }
    }

    /**
     * Keyed by tagging type, so there is one provider per type and a later registration for the
     * same type replaces the earlier one; every access after the static initializer synchronizes
     * on this map.
     */
    private static final Map<Integer, ProviderRegistration> summaryProviders = new LinkedHashMap<Integer, ProviderRegistration>();

    static {
        // The core provider for system events uses a single TagSummaryProvider for the whole batch
        // and skips any object that is not a SystemEvent.
        summaryProviders.put(TaggingStatics.TYPE_SYSTEM_EVENT, new ProviderRegistration(CoreNamespace.CNS, new SummaryFieldProvider() {
            @Override
            public void populateSummaryFields(List<? extends ITagableObject> objects, Locale locale, List<Administrator> administrators,
                    AuditAdministratorProvider aap, boolean populateExtendedDescriptions, List<ManagerNode> managerNodes,
                    AuditManagerNodeProvider amnp, List<LightHost> lightHosts, TNSession session) throws SQLException {
                TagSummaryProvider tags = new TagSummaryProvider();
                for (ITagableObject object : objects) {
                    if (object instanceof SystemEvent) {
                        ((SystemEvent) object).populateSummaryFields(administrators, aap, populateExtendedDescriptions, managerNodes, amnp, tags, false,
                                session);
                    }
                }
            }
        }));
    }

    public static void registerSummaryProvider(Namespace namespace, int taggingType, SummaryFieldProvider provider) {
        synchronized (summaryProviders) {
            summaryProviders.put(taggingType, new ProviderRegistration(namespace, provider));
        }
    }

    public static void deregisterAllSummaryProviders(Namespace namespace) {
        // A null namespace and the core namespace are ignored, so the system event provider
        // registered above is never removed by this method.
        if (namespace == null || namespace.isCore()) {
            return;
        }
        synchronized (summaryProviders) {
            // Removes every type's registration made under this namespace; registration equality
            // uses Namespace.equals.
            summaryProviders.values().removeIf(r -> r.namespace.equals(namespace));
        }
    }

    static SummaryFieldProvider getSummaryProvider(int taggingType) {
        synchronized (summaryProviders) {
            // An unregistered type gives null, and processBatch then sends the batch without
            // filling summary fields.
            ProviderRegistration registration = summaryProviders.get(taggingType);
            return registration == null ? null : registration.provider;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Where each pass got to
    // ------------------------------------------------------------------------------------------------

    /** tenant ID -> tagging type -> largest ID processed */
    private static final Map<Integer, Map<Integer, Long>> processed = new ConcurrentHashMap<Integer, Map<Integer, Long>>();

    /**
     * threadLock guards the changes to thread and running in start and stop; running is volatile
     * so that isRunning, runLoop and waitUntilProcessedForHost see stop's write without taking the
     * lock.
     */
    private static final Object threadLock = new Object();
    private static Thread thread;
    private static volatile boolean running;

    /**
     * How long the thread rests between passes.
     */
    public long getSleepTime() {
        // runLoop reads this from a fresh instance, so the 5000 ms constant is what it sleeps
        // between passes.
        return DEFAULT_SLEEP_MILLIS;
    }

    /**
     * Starts the thread (once).
     */
    public static void start() {
        synchronized (threadLock) {
            // While the current thread is alive, a second start does nothing; after the thread has
            // ended, or after stop cleared it, a new one is made.
            if (thread != null && thread.isAlive()) {
                return;
            }
            // Set before the thread starts, so the loop condition in runLoop holds on its first
            // check.
            running = true;
            thread = new Thread(PostProcessorThread::runLoop, "PostProcessor");
            // As a daemon, the thread does not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.start();
        }
        log.info("Post processor started");
    }

    public static void stop() {
        Thread toJoin;
        synchronized (threadLock) {
            // Clearing thread under the lock makes the old loop's identity check fail, even if it
            // is between passes when the interrupt arrives.
            running = false;
            toJoin = thread;
            thread = null;
        }
        if (toJoin != null) {
            toJoin.interrupt();
            try {
                // Waits at most 10 seconds; if the thread is still busy after that, stop returns
                // anyway and still logs that it stopped.
                toJoin.join(10000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            log.info("Post processor stopped");
        }
    }

    public static boolean isRunning() {
        return running;
    }

    private static void runLoop() {
        long sleep = new PostProcessorThread().getSleepTime();
        // The identity check also ends an old loop whose thread was replaced by a later start, so
        // two loops never keep running together.
        while (running && Thread.currentThread() == thread) {
            try {
                runPass();
            } catch (Throwable ex) {
                log.error("Post processor pass failed", ex);
            }
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }

    /**
     * One pass over every tenant whose database is ready.
     */
    public static void runPass() throws SQLException {
        for (TenantInfo tenantInfo : Tenants.getAllTenantInfoDatabaseReady()) {
            // On the post processor thread the pass stops between tenants once stop ran or a newer
            // thread took over; when called from a thread with any other name, it walks every
            // tenant regardless of running.
            if ("PostProcessor".equals(Thread.currentThread().getName()) && (!running || Thread.currentThread() != thread)) {
                return;
            }
            try {
                processTenant(Tenants.getTenantSystemContext(tenantInfo));
            } catch (Exception ex) {
                log.error("Post processing of tenant " + tenantInfo.getID() + " failed", ex);
            }
        }
    }

    private static Integer tenantKey(ILimitedContext context) {
        // A context with no TenantInfo, or with a null ID, maps to key 0, the same slot
        // getProcessedID and setProcessedID use for a null tenant ID.
        Integer id = context.getTenantInfo() == null ? null : context.getTenantInfo().getID();
        return id == null ? Integer.valueOf(0) : id;
    }

    /**
     * The largest ID of a type processed for a tenant; null before its first pass.
     */
    public static Long getProcessedID(Integer tenantID, int taggingType) {
        Map<Integer, Long> byType = processed.get(tenantID == null ? Integer.valueOf(0) : tenantID);
        return byType == null ? null : byType.get(taggingType);
    }

    static void setProcessedID(Integer tenantID, int taggingType, long id) {
        // computeIfAbsent creates a tenant's inner map on its first write; both levels are
        // concurrent maps, so waitUntilProcessedForHost can read while the pass writes.
        processed.computeIfAbsent(tenantID == null ? Integer.valueOf(0) : tenantID, k -> new ConcurrentHashMap<Integer, Long>()).put(taggingType, id);
    }

    /**
     * Forgets where the passes got to (the next pass starts after the newest events).
     */
    public static void reset() {
        // After this, the next pass seeds every type at its newest ID again, so events logged
        // before that seeding are never processed.
        processed.clear();
    }

    /**
     * The largest ID of a type's objects; 0 when there are none.
     */
    static long getLatestID(SelectionUtilities.SelectionHelper helper, TNSession session) throws Exception {
        // The event store is asked first when the type has an event type and the session has a
        // tenant; any failure there falls back to the database query below.
        if (helper.getEventType() != null && session.getTenantInfo() != null) {
            try {
                return EventsComponentFactory.getEventRetrieval().getLatestID(helper.getEventType(), session.getTenantInfo().getID(), session);
            } catch (Exception ex) {
                log.debug("Unable to ask the event store for the latest " + helper.getEventType(), ex);
            }
        }
        Criteria criteria = new Criteria();
        // A descending order with a limit of 1 returns the object with the highest key; an empty
        // table, or a null ID, gives 0.
        criteria.orderBy(helper.getPrimaryKeyColumn(), helper.getPrimaryKeyColumnType(), false);
        criteria.setLimitAndOffset(1, 0);
        List<? extends ITagableObject> newest = helper.doSelect(criteria, session);
        return newest.isEmpty() || newest.get(0).getID() == null ? 0L : newest.get(0).getID().longValue();
    }

    /**
     * Processes the new events of every type of a tenant.
     */
    public static void processTenant(ILimitedContext context) throws Exception {
        Integer tenantID = tenantKey(context);
        // One connection serves all of the tenant's types and is closed when the pass ends, even
        // when a type throws.
        try (TNConnection connection = context.beginConnection()) {
            // Senders are created only when some type has a non-empty batch, and the same list is
            // then reused for every later type in this tenant pass.
            List<INotificationSender> senders = null;
            // One Shared per tenant pass, so the administrators, manager nodes and hosts are read
            // at most once per pass.
            Shared shared = new Shared();
            for (SelectionUtilities.SelectionHelper helper : SelectionUtilities.getSelectionHelpers()) {
                if (helper.isT0()) {
                    continue;
                }
                int type = helper.getType();
                Long after = getProcessedID(tenantID, type);
                // On the first sight of a tenant and type, only the mark is set; e.g. if the
                // newest ID is 120, nothing is processed now and the next pass reads IDs above
                // 120.
                if (after == null) {
                    setProcessedID(tenantID, type, getLatestID(helper, connection));
                    continue;
                }
                List<ITagableObject> batch = new ArrayList<ITagableObject>();
                // toKeyValue converts the mark to the column's Java type (Long for BIGINT, Integer
                // for INTEGER and SMALLINT) for the comparison.
                Criteria criteria = new Criteria(new Where(helper.getPrimaryKeyColumn(), Where.GREATER_THAN, helper.getPrimaryKeyColumnType(),
                        SelectionUtilities.toKeyValue(helper.getPrimaryKeyColumnType(), after)));
                criteria.orderBy(helper.getPrimaryKeyColumn(), helper.getPrimaryKeyColumnType(), true);
                // Caps a pass at 5000 events per type; e.g. with mark 100 and events 101 to 7100
                // waiting, this pass reads 101 to 5100 and the next one reads 5101 to 7100.
                criteria.setLimitAndOffset(MAX_EVENTS_PER_PASS, 0);
                batch.addAll(helper.doSelect(criteria, connection));
                if (batch.isEmpty()) {
                    continue;
                }
                if (senders == null) {
                    senders = new ArrayList<INotificationSender>(AbstractNotificationSender.createSenders(context, DSTelemetry.getInstance()));
                    senders.addAll(EventNotificationSender.createSenders(connection, DSTelemetry.getInstance()));
                }
                // The new mark is the largest non-null ID in the batch; objects with a null ID do
                // not move it.
                long last = after.longValue();
                for (ITagableObject object : batch) {
                    if (object.getID() != null && object.getID().longValue() > last) {
                        last = object.getID().longValue();
                    }
                }
                // The finally block moves the mark even when processBatch throws, so a failing
                // batch is not read again; the exception still ends this tenant's pass for the
                // remaining types, and runPass logs it.
                try {
                    processBatch(type, batch, senders, shared, connection);
                } finally {
                    setProcessedID(tenantID, type, last);
                }
            }
        }
    }

    /**
     * What the summary fields of every type need, read once per pass of a tenant.
     */
    static final class Shared {
        /**
         * All three lists are null until processBatch first needs summary fields, and it then
         * fills them together.
         */
        List<Administrator> administrators;
        List<ManagerNode> managerNodes;
        List<LightHost> lightHosts;
    }

    static void processBatch(int type, List<ITagableObject> batch, List<INotificationSender> senders, Shared shared, TNSession session)
            throws Exception {
        // Rules run on every non-empty batch before the sender check, so events are tagged even
        // when no sender runs on the type; the counters are flushed once, after all rules were
        // applied.
        List<ITaggingRule> rules = TaggingSystem.getFutureRules(session);
        if (!rules.isEmpty()) {
            CounterContext counters = new CounterContext();
            TaggingSystem.applyRules(batch, rules, session, counters);
            counters.flush(session);
        }
        List<INotificationSender> forType = new ArrayList<INotificationSender>();
        for (INotificationSender sender : senders) {
            try {
                // A sender whose runOnType throws is logged and left out for this batch only.
                if (sender.runOnType(type)) {
                    forType.add(sender);
                }
            } catch (Exception ex) {
                log.error("Notification sender " + sender.getClass().getName() + " failed", ex);
            }
        }
        // When no sender runs on the type, summary fields are not filled and the shared lists are
        // not read.
        if (forType.isEmpty()) {
            return;
        }
        SummaryFieldProvider provider = getSummaryProvider(type);
        if (provider != null) {
            // A null administrators list stands for all three lists, since they are filled
            // together.
            if (shared.administrators == null) {
                shared.administrators = AdministratorPeer.doSelect(new Criteria(), session);
                // Manager nodes are read from the primary tenant's database through a T0
                // connection that is closed right after the read.
                try (T0Connection t0 = Tenants.getT0SystemContext().beginT0Connection()) {
                    shared.managerNodes = ManagerNodePeer.doSelect(new Criteria(), t0);
                }
                shared.lightHosts = LightHostPeer.doSelectWithHidden(new Criteria(), session);
            }
            // Summary fields use the session's default locale, always include extended
            // descriptions, and get new audit providers for each batch.
            provider.populateSummaryFields(batch, session.getDefaultLocale(), shared.administrators, new AuditAdministratorProvider(), true,
                    shared.managerNodes, new AuditManagerNodeProvider(), shared.lightHosts, session);
        }
        for (INotificationSender sender : forType) {
            try {
                // preProcess and processList run in that order for each sender; a failure is
                // logged and the remaining senders still get the batch, and the mark advances
                // either way.
                sender.preProcess(type, session);
                sender.processList(batch, session);
            } catch (Exception ex) {
                log.error("Notification sender " + sender.getClass().getName() + " failed on " + batch.size() + " events of type " + type, ex);
            }
        }
    }

    /**
     * Waits until the passes went through the events a computer logged so far, or until the time
     * is up.
     */
    public static void waitUntilProcessedForHost(Integer hostID, long maxWaitMillis, ILimitedContext context) throws SQLException {
        // Returns at once when there is no host or the processor is not running, since no pass
        // would move the marks.
        if (hostID == null || !running) {
            return;
        }
        Integer tenantID = tenantKey(context);
        Map<Integer, Long> targets = new HashMap<Integer, Long>();
        try (TNConnection connection = context.beginConnection()) {
            for (SelectionUtilities.SelectionHelper helper : SelectionUtilities.getSelectionHelpers()) {
                // Only non-T0 types tied to a host are waited on.
                if (helper.isT0() || !TaggingStatics.isTypeTiedToHost(helper.getType())) {
                    continue;
                }
                long latest;
                try {
                    EventType eventType = helper.getEventType();
                    if (eventType != null) {
                        latest = EventsComponentFactory.getEventRetrieval().getLatestIDForHost(eventType, hostID, connection);
                    } else {
                        // Without an event type, the newest key is found in the database by
                        // filtering on the HostID column and sorting in descending order.
                        Criteria criteria = new Criteria(new Where("HostID", Where.EQUAL, Types.INTEGER, hostID));
                        criteria.orderBy(helper.getPrimaryKeyColumn(), helper.getPrimaryKeyColumnType(), false);
                        criteria.setLimitAndOffset(1, 0);
                        List<? extends ITagableObject> newest = helper.doSelect(criteria, connection);
                        latest = newest.isEmpty() || newest.get(0).getID() == null ? 0L : newest.get(0).getID().longValue();
                    }
                } catch (Exception ex) {
                    // A type whose latest ID cannot be found is not waited on.
                    log.debug("Unable to find the latest events of host " + hostID, ex);
                    continue;
                }
                // A latest ID of 0 means the host has no events of that type, so the type is not
                // waited on.
                if (latest > 0) {
                    targets.put(helper.getType(), latest);
                }
            }
        }
        long deadline = System.currentTimeMillis() + maxWaitMillis;
        while (System.currentTimeMillis() < deadline) {
            boolean done = true;
            for (Map.Entry<Integer, Long> target : targets.entrySet()) {
                Long at = getProcessedID(tenantID, target.getKey());
                // A type that has not been seeded yet (null mark) counts as done; e.g. with target
                // 500, a mark of 480 keeps the wait going and a mark of 500 ends it.
                if (at != null && at.longValue() < target.getValue().longValue()) {
                    done = false;
                    break;
                }
            }
            if (done) {
                return;
            }
            try {
                // Polls every 250 ms at most and never sleeps past the deadline; e.g. with 100 ms
                // left it sleeps 100 ms, and with the deadline already passed it sleeps 1 ms.
                Thread.sleep(Math.min(250L, Math.max(1L, deadline - System.currentTimeMillis())));
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and returns without waiting any longer.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Helper for tests and the first pass: the context of a tenant.
     */
    static SystemContext contextOf(TenantInfo tenantInfo) {
        // Returns the same context that runPass passes to processTenant.
        return Tenants.getTenantSystemContext(tenantInfo);
    }
}
