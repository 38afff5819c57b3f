package com.dranotix.manager.core.scheduler;

import com.dranotix.commoncore.images.BarGraph;
import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.MultiValueBar;
import com.dranotix.manager.core.diagnostic.SystemInformation;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.ui.AbstractGraphDescriptor;
import com.pelsavio.ds.platform.objects.ui.GraphInformation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the jobs of this manager node did since it started: for each kind of job, how many ran, how many
 * failed, their weight and time, and how many ran over connections agents opened; and counters of events
 * worth watching. The system information screen draws them (in developer and tester mode).
 */
public class JobMetrics {

    /**
     * Counted events.
     */
    public enum Metric {
        /** An agent-initiated job could not take the integrity lock of its host. */
        AGENTINITIATED_FAILED_INTEGRITY_LOCK,
        /** A job failed. */
        JOB_FAILED,
        /** A job ran over a connection its agent opened. */
        AGENTINITIATED_JOB
    }

    /**
     * The figures of one kind of job.
     */
    public static class JobTypeMetrics {
        final AtomicLong count = new AtomicLong();
        final AtomicLong failed = new AtomicLong();
        final AtomicLong weight = new AtomicLong();
        final AtomicLong millis = new AtomicLong();
        final AtomicLong agentInitiatedCount = new AtomicLong();

        public long getCount() {
            return count.get();
        }

        public long getFailed() {
            return failed.get();
        }

        public long getWeight() {
            return weight.get();
        }

        public long getMillis() {
            return millis.get();
        }

        public long getAgentInitiatedCount() {
            return agentInitiatedCount.get();
        }
    }

    private static final JobMetrics instance = new JobMetrics();

    private final Map<String, JobTypeMetrics> jobTypes = new ConcurrentHashMap<String, JobTypeMetrics>();
    private final Map<Metric, AtomicLong> metrics = new ConcurrentHashMap<Metric, AtomicLong>();
    private final Map<String, Long> maintenanceItems = new ConcurrentHashMap<String, Long>();

    public static JobMetrics getInstance() {
        return instance;
    }

    public void incrementMetric(Metric metric) {
        metrics.computeIfAbsent(metric, m -> new AtomicLong()).incrementAndGet();
    }

    public long getMetric(Metric metric) {
        AtomicLong value = metrics.get(metric);
        return value == null ? 0 : value.get();
    }

    /**
     * Records one run of a job.
     */
    public void recordJob(Job job, long millis, int weight, boolean failed) {
        String name = job instanceof HostUpdaterJob ? "HostUpdaterJob." + ((HostUpdaterJob) job).getAction() : job.getClass().getSimpleName();
        JobTypeMetrics jobType = jobTypes.computeIfAbsent(name, n -> new JobTypeMetrics());
        jobType.count.incrementAndGet();
        jobType.weight.addAndGet(weight);
        jobType.millis.addAndGet(millis);
        if (failed) {
            jobType.failed.incrementAndGet();
            incrementMetric(Metric.JOB_FAILED);
        }
        if (job instanceof HostUpdaterJob && ((HostUpdaterJob) job).isAgentInitiated()) {
            jobType.agentInitiatedCount.incrementAndGet();
            incrementMetric(Metric.AGENTINITIATED_JOB);
        }
    }

    /**
     * Records how long an item of database maintenance took.
     */
    public void recordMaintenanceItem(String item, long millis) {
        maintenanceItems.put(item, Long.valueOf(millis));
    }

    public Map<String, Long> getMaintenanceItems() {
        return Collections.unmodifiableMap(new TreeMap<String, Long>(maintenanceItems));
    }

    /**
     * The figures by kind of job, ordered by name.
     */
    public Map<String, JobTypeMetrics> getJobTypeMetrics() {
        return Collections.unmodifiableMap(new TreeMap<String, JobTypeMetrics>(jobTypes));
    }

    public void reset() {
        jobTypes.clear();
        metrics.clear();
        maintenanceItems.clear();
    }

    /**
     * A bar graph with one bar for each kind of job, of one of its figures.
     */
    abstract static class JobMetricsDescriptor extends AbstractGraphDescriptor {

        private final String graphType;

        JobMetricsDescriptor(String graphType) {
            this.graphType = graphType;
        }

        abstract long value(JobTypeMetrics metrics);

        @Override
        public String getGraphType() {
            return graphType;
        }

        @Override
        public Resource getName() {
            return new Resource(CoreNamespace.CNS, "systemInformation.graphType." + graphType);
        }

        @Override
        public GraphInformation handle(List<SystemInformation.ManagerNodeInformation> managerNodeInformationList, ILimitedContext context)
                throws Exception {
            BarGraph graph = new BarGraph(context.getLocale());
            List<Map.Entry<String, JobTypeMetrics>> entries = new ArrayList<Map.Entry<String, JobTypeMetrics>>(getInstance().getJobTypeMetrics().entrySet());
            for (Map.Entry<String, JobTypeMetrics> entry : entries) {
                long value = value(entry.getValue());
                graph.addBar(new MultiValueBar(entry.getKey(), new float[] { value }, new Color[] { Color.BLUE },
                        new String[] { entry.getKey() + ": " + value }, new String[] { "" }));
            }
            int width = Math.max(300, 40 * Math.max(1, entries.size()));
            int height = 240;
            graph.setWidth(width);
            graph.setHeight(height);
            String key = GraphCache.render(graph, context);
            return new GraphInformation(width, height, key, graph.getImageMap(graphType, ""));
        }
    }

    /**
     * The weight of the jobs run, by kind.
     */
    public static class JobMetricsWeightDescriptor extends JobMetricsDescriptor {
        public JobMetricsWeightDescriptor() {
            super("jobMetricsWeight");
        }

        long value(JobTypeMetrics metrics) {
            return metrics.getWeight();
        }
    }

    /**
     * The number of jobs run, by kind.
     */
    public static class JobMetricsCountDescriptor extends JobMetricsDescriptor {
        public JobMetricsCountDescriptor() {
            super("jobMetricsCount");
        }

        long value(JobTypeMetrics metrics) {
            return metrics.getCount();
        }
    }

    /**
     * The number of jobs run over connections agents opened, by kind.
     */
    public static class JobMetricsAgentInitiatedCountDescriptor extends JobMetricsDescriptor {
        public JobMetricsAgentInitiatedCountDescriptor() {
            super("jobMetricsAgentInitiatedCount");
        }

        long value(JobTypeMetrics metrics) {
            return metrics.getAgentInitiatedCount();
        }
    }
}
