/*
 * Holds one process-wide set of servo monitors: public AtomicLong counters that callers increment
 * directly, two tenant timers, and a map of per-operation timers made on demand. The constructor
 * registers the instance's annotated fields and a gauge reporting the activation timer's count. A
 * registration failure is only logged, so the counters and timers still count but go unpublished.
 * start goes through getTimer to find or build a timer and starts a stopwatch on it; getCount
 * reads the same map by the same key rule but never creates an entry.
 */
package com.pelsavio.ds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.annotations.MonitorTags;
import com.netflix.servo.monitor.BasicTimer;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.Stopwatch;
import com.netflix.servo.monitor.Timer;
import com.netflix.servo.tag.BasicTagList;
import com.netflix.servo.tag.TagList;

/**
 * The manager's counters and timers (Netflix servo monitors, published over JMX): sign-ins, API
 * rate limiting, tenant creation, and the timers of named operations that
 * {@link #start(CounterType, String)} makes on first use.
 */
public final class Stats {

    private static final Log log = LogFactory.getLog(Stats.class);

    /** The kinds of timed operation; the kind is a tag of the operation's timer. */
    public enum CounterType {
        DEFAULT, SCHEDULED_TASK, JOB, API
    }

    /**
     * Built eagerly when the class initializes, so the constructor's registration runs once per
     * class loader.
     */
    private static final Stats INSTANCE = new Stats();

    /**
     * Declared above the tenant timers because field initializers run in textual order; moved
     * below them, withTags would be handed a null list.
     */
    @MonitorTags
    private final TagList tags = BasicTagList.of("component", "manager");

    // SAML
    @Monitor(name = "SAMLServiceProviderMetadataRequested", type = DataSourceType.COUNTER)
    public final AtomicLong samlServiceProviderMetadataRequested = new AtomicLong();
    @Monitor(name = "SAMLSystemLockedOut", type = DataSourceType.COUNTER)
    public final AtomicLong samlSystemLockedOut = new AtomicLong();
    @Monitor(name = "SAMLResponseMissing", type = DataSourceType.COUNTER)
    public final AtomicLong samlResponseMissing = new AtomicLong();
    @Monitor(name = "SAMLSingleIdentityAsserted", type = DataSourceType.COUNTER)
    public final AtomicLong samlSingleIdentityAsserted = new AtomicLong();
    @Monitor(name = "SAMLMultipleIdentitiesAsserted", type = DataSourceType.COUNTER)
    public final AtomicLong samlMultipleIdentitiesAsserted = new AtomicLong();
    @Monitor(name = "SAMLGUISignInAttempted", type = DataSourceType.COUNTER)
    public final AtomicLong samlGUISignInAttempted = new AtomicLong();
    @Monitor(name = "SAMLGUISignInSucceeded", type = DataSourceType.COUNTER)
    public final AtomicLong samlGUISignInSucceeded = new AtomicLong();
    @Monitor(name = "SAMLGUISignInFailed", type = DataSourceType.COUNTER)
    public final AtomicLong samlGUISignInFailed = new AtomicLong();
    @Monitor(name = "SAMLGUISignInError", type = DataSourceType.COUNTER)
    public final AtomicLong samlGUISignInError = new AtomicLong();
    @Monitor(name = "SAMLAPISignInAttempted", type = DataSourceType.COUNTER)
    public final AtomicLong samlAPISignInAttempted = new AtomicLong();
    @Monitor(name = "SAMLAPISignInSucceeded", type = DataSourceType.COUNTER)
    public final AtomicLong samlAPISignInSucceeded = new AtomicLong();
    @Monitor(name = "SAMLAPISignInFailed", type = DataSourceType.COUNTER)
    public final AtomicLong samlAPISignInFailed = new AtomicLong();
    @Monitor(name = "SAMLAPISignInError", type = DataSourceType.COUNTER)
    public final AtomicLong samlAPISignInError = new AtomicLong();

    // API rate limiter
    @Monitor(name = "APIRateLimiterRequestCount", type = DataSourceType.COUNTER)
    public final AtomicLong apiRateLimiterRequestCount = new AtomicLong();
    @Monitor(name = "APIRateLimiterUserFailureCount", type = DataSourceType.COUNTER)
    public final AtomicLong apiRateLimiterUserFailureCount = new AtomicLong();
    @Monitor(name = "APIRateLimiterTenantFailureCount", type = DataSourceType.COUNTER)
    public final AtomicLong apiRateLimiterTenantFailureCount = new AtomicLong();
    @Monitor(name = "APIRateLimiterNodeFailureCount", type = DataSourceType.COUNTER)
    public final AtomicLong apiRateLimiterNodeFailureCount = new AtomicLong();
    @Monitor(name = "APIRateLimiterNodeSuccessCount", type = DataSourceType.COUNTER)
    public final AtomicLong apiRateLimiterNodeSuccessCount = new AtomicLong();

    // hosts
    @Monitor(name = "HostUpdaterCommandDetectionRulesRequests", type = DataSourceType.COUNTER)
    public final AtomicLong hostUpdaterCommandDetectionRulesRequests = new AtomicLong();
    @Monitor(name = "TotalAgentReactivationsOnEntityDeletion", type = DataSourceType.COUNTER)
    public final AtomicLong totalAgentReactivationsOnEntityDeletionCounter = new AtomicLong();
    @Monitor(name = "AgentReactivationFailureOnEntityDeletion", type = DataSourceType.COUNTER)
    public final AtomicLong agentReactivationFailureOnEntityDeletionCounter = new AtomicLong();

    // tenants
    public final Timer tenantActivationTimer = new BasicTimer(MonitorConfig.builder("TenantActivation").withTags(tags).build(), TimeUnit.MILLISECONDS);
    public final Timer tenantInitializationTimer = new BasicTimer(MonitorConfig.builder("TenantInitialization").withTags(tags).build(), TimeUnit.MILLISECONDS);

    /**
     * Keyed "KIND:name"; computeIfAbsent on a ConcurrentHashMap makes at most one timer per key
     * even when start is called from several threads at once.
     */
    private final Map<String, Timer> timers = new ConcurrentHashMap<String, Timer>();

    private Stats() {
        try {
            Monitors.registerObject("ManagerStats", this);
            // The anonymous object publishes the activation timer's count as a gauge; the cast
            // holds because the field is always initialized as a BasicTimer.
            Monitors.registerObject("ManagerTenantTimers", new Object() {
                @Monitor(name = "TenantActivationCount", type = DataSourceType.GAUGE)
                public long getActivations() {
                    return ((BasicTimer) tenantActivationTimer).getCount();
                }
            });
        } catch (RuntimeException | LinkageError e) {
            // Catching LinkageError as well keeps a missing or broken monitoring library from
            // failing Stats' class initialization, which would make every later get() throw.
            log.warn("Unable to register the manager's statistics for JMX", e);
        }
    }

    public static Stats get() {
        return INSTANCE;
    }

    /** The tags of the manager's monitors (monitors of other classes add them to theirs). */
    public TagList getTags() {
        return tags;
    }

    /**
     * Starts timing an operation; stop the returned stopwatch when it ends. Each kind and name
     * has its own timer.
     */
    public static Stopwatch start(CounterType type, String name) {
        return get().getTimer(type, name).start();
    }

    /**
     * The timer of the operation, made on first use.
     */
    public Timer getTimer(CounterType type, String name) {
        // Null arguments are normalized, so start(null, null) times the key "DEFAULT:unnamed".
        CounterType t = type == null ? CounterType.DEFAULT : type;
        String n = name == null ? "unnamed" : name;
        // The kind is part of the key, so the same name under JOB and API yields two timers with
        // the same monitor name that differ only by their "type" tag.
        return timers.computeIfAbsent(t.name() + ":" + n, k -> {
            MonitorConfig config = MonitorConfig.builder(n).withTags(tags).withTag("type", t.name()).build();
            BasicTimer timer = new BasicTimer(config, TimeUnit.MILLISECONDS);
            try {
                // On failure the timer is still returned and cached, so it keeps counting but is
                // never published and registration is not retried for that key.
                com.netflix.servo.DefaultMonitorRegistry.getInstance().register(timer);
            } catch (RuntimeException | LinkageError e) {
                log.debug("Unable to register the timer " + n, e);
            }
            return timer;
        });
    }

    /** Number of times the operation was timed. */
    public long getCount(CounterType type, String name) {
        // Uses the same normalization as getTimer but a plain get, so asking about an operation
        // never creates its timer.
        Timer timer = timers.get((type == null ? CounterType.DEFAULT : type).name() + ":" + (name == null ? "unnamed" : name));
        // The instanceof test also covers a missing entry (null), giving 0 for an operation that
        // was never timed.
        return timer instanceof BasicTimer ? ((BasicTimer) timer).getCount() : 0L;
    }
}
