/*
 * Adapts a Dropwizard MetricRegistry to Spectator's Registry interface by building a Spectator
 * metrics3 MetricsRegistry over it, and each overridden Registry method forwards to that inner
 * registry. Meters created through this class therefore appear in the supplied MetricRegistry,
 * named by the MetricsUtil formatter. Reporters passed to the constructor stay idle until start()
 * is called, and shutdown() stops them. createJMXReporter builds a JMX reporter whose object names
 * come from CommsMetricsObjectNameFactory.
 */
package com.pelsavio.ds.comms.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Reporter;
import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Clock;
import com.netflix.spectator.api.Counter;
import com.netflix.spectator.api.DistributionSummary;
import com.netflix.spectator.api.Gauge;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Meter;
import com.netflix.spectator.api.Registry;
import com.netflix.spectator.api.Tag;
import com.netflix.spectator.api.Timer;
import com.netflix.spectator.metrics3.MetricsRegistry;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Wraps spectator's metrics3 MetricsRegistry for the agent comms facade and manages its reporters.
 */
public class AgentCommsFacadeMetricsRegistry implements Registry {

    private final Registry                          registry;
    private final Optional<List<Reporter>>          reporters;
    private final int                               interval;
    private final TimeUnit                          intervalTimeUnit;
    
    /**
     * The reporter is built but not started; put it in the reporters list so that start() starts
     * it. Each metric name is split into JMX key properties under the fixed domain by
     * CommsMetricsObjectNameFactory.
     */
    public static JmxReporter createJMXReporter(MetricRegistry metrics3Registry) {
        return JmxReporter.forRegistry ( metrics3Registry )
                          .inDomain ( "com.pelsavio.ds.comms" )
                          .createsObjectNamesWith(new CommsMetricsObjectNameFactory())
                          .build();
    }

    /**
     * Create AgentCommsFacadeMetricsRegistry as a wrapper around com.netflix.spectator.metrics3.MetricsRegistry. 
     * It does not start any channel to export the metrics.
     * @param metrics3Registry - com.codahale.metrics.MetricRegistry
     */
    public AgentCommsFacadeMetricsRegistry(MetricRegistry metrics3Registry) {
        // With null reporters the Optional is empty, so start() and shutdown() do nothing and the
        // one-second interval is never used.
        this(metrics3Registry, Clock.SYSTEM, null, 1, TimeUnit.SECONDS);
    }

    /**
     * Create AgentCommsFacadeMetricsRegistry as a wrapper around com.netflix.spectator.metrics3.MetricsRegistry. 
     * To export the metrics, it accepts a list of com.codahale.metrics.Reporter like JmxReporter 
     * or a ScheduledReporter, which will be started when start() is called.
     * @param metrics3Registry
     * @param reporters - JmxReporter and/or ScheduledReporter
     */
    public AgentCommsFacadeMetricsRegistry(MetricRegistry metrics3Registry, List<Reporter> reporters) {
        this(metrics3Registry, Clock.SYSTEM, reporters, 1, TimeUnit.SECONDS);
    }

    /**
     * A null reporters list is allowed and means nothing is exported. The interval must be
     * positive, because it becomes the period of every ScheduledReporter when start() runs.
     */
    public AgentCommsFacadeMetricsRegistry(MetricRegistry metrics3Registry, Clock clock, List<Reporter> reporters, 
                                           int interval, TimeUnit intervalTimeUnit) {
        Preconditions.checkArgument(metrics3Registry != null);
        Preconditions.checkArgument(clock != null);
        Preconditions.checkArgument(interval > 0);
        Preconditions.checkArgument(intervalTimeUnit != null);

        // The formatter writes an id named "req" with tag agentGUID=g1 as "req.agentGUID<>g1".
        // CommsMetricsObjectNameFactory and MetricsToStatsDFormatter later split on that "<>"
        // delimiter, so the two sides must agree.
        this.registry = new MetricsRegistry(clock, metrics3Registry, MetricsUtil.createMetricNameFormater());
        this.reporters = Optional.ofNullable(reporters);
        this.interval = interval;
        this.intervalTimeUnit = intervalTimeUnit;
    }

    /**
     * Start the metrics exporter(s) provided in constructor.
     */
    public void start() {
        reporters.ifPresent(reps -> reps.forEach(this::startReporter));
    }

    public void shutdown() {
        reporters.ifPresent(reps -> reps.forEach(this::stopReporter));
    }
    
    @Override
    public Clock clock() {
        return registry.clock();
    }

    @Override
    public Id createId(String name) {
        return registry.createId(name);
    }

    @Override
    public Id createId(String name, Iterable<Tag> tags) {
        return registry.createId(name, tags);
    }

    @Override
    public void register(Meter meter) {
        registry.register(meter);
    }

    @Override
    public ConcurrentMap<Id, Object> state() {
        return registry.state();
    }

    @Override
    public Counter counter(Id id) {
        return registry.counter(id);
    }

    @Override
    public DistributionSummary distributionSummary(Id id) {
        return registry.distributionSummary(id);
    }

    @Override
    public Timer timer(Id id) {
        return registry.timer(id);
    }

    @Override
    public Gauge gauge(Id id) {
        return registry.gauge(id);
    }

    @Override
    public Gauge maxGauge(Id id) {
        return registry.maxGauge(id);
    }

    @Override
    public Meter get(Id id) {
        return registry.get(id);
    }

    @Override
    public Iterator<Meter> iterator() {
        return registry.iterator();
    }

    /**
     * ScheduledReporter is checked first and started with the stored period, 1 SECONDS with the
     * shorter constructors. A JmxReporter is started without a period, and any other Reporter type
     * is ignored.
     */
    private void startReporter(com.codahale.metrics.Reporter reporter) {
        if (reporter instanceof com.codahale.metrics.ScheduledReporter) {
            ((com.codahale.metrics.ScheduledReporter)reporter).start(interval, intervalTimeUnit);
        } else if (reporter instanceof JmxReporter) {
            ((JmxReporter)reporter).start();
        }
    }

    /**
     * Mirrors startReporter, so reporter types it did not start are not stopped either.
     */
    private void stopReporter(com.codahale.metrics.Reporter reporter) {
        if (reporter instanceof com.codahale.metrics.ScheduledReporter) {
            ((com.codahale.metrics.ScheduledReporter)reporter).stop();
        } else if (reporter instanceof JmxReporter) {
            ((JmxReporter)reporter).stop();
        }
    }
}
