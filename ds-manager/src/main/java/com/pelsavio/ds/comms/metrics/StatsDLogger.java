/*
 * A Dropwizard ScheduledReporter that, on each run, formats every metric in the registry through
 * MetricsToStatsDFormatter and writes each resulting string as one log record to rotating files
 * through java.util.logging. The constructor opens the file handler and attaches it to a private
 * anonymous logger. stop() flushes and closes that handler before stopping the scheduler.
 * Reporting begins only when start(period, unit) is called, for example by
 * AgentCommsFacadeMetricsRegistry.start().
 */
package com.pelsavio.ds.comms.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Reporter that writes metrics in StatsD format to a rotating log file.
 */
public final class StatsDLogger extends ScheduledReporter {

    /**
     * Emits only the message plus the platform line separator, with no timestamp or level, so the
     * file holds bare StatsD text.
     */
    private static class SimpleFormatter extends Formatter {

        private static final String FORMAT = "%s%n";

        @Override
        public String format(LogRecord record) {
            String message = record.getMessage();
            return String.format(FORMAT, message);
        }
    }

    protected static final int LOG_INTERVAL = 5;
    protected static final TimeUnit LOG_INTERVAL_TIMEUNIT = TimeUnit.MINUTES;
    /**
     * "%g" is replaced by the generation number, 0 to 4 with five rotations. The relative pattern
     * resolves against the working directory.
     */
    private static final String LOG_FILENAME = "dsm-comms-metrics%g.log";
    /**
     * 10 MiB (10 × 1024 × 1024) per file, so at most about 50 MiB across the five files.
     */
    private static final int LOG_SIZE = 10_485_760;
    private static final int LOG_ROTATION = 5;
    private static final String METRICS_LOGGER_NAME = "StatsDLogger";

    private final FileHandler fileHandler;
    private final Logger metricsLogger;

    /**
     * Creates a {@link StatsDLogger}.
     * Logs metrics to rotating files named after LOG_FILENAME.
     */
    public StatsDLogger(final MetricRegistry registry) throws IOException {
        // The formatter reads raw values and never calls the rate or duration conversion helpers,
        // so these units do not change the output.
        super(registry, "statsDtoJUL", MetricFilter.ALL, TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS);

        // append is true, so a restart continues the current file. Opening failures surface as the
        // constructor's IOException.
        fileHandler = new FileHandler(LOG_FILENAME, LOG_SIZE, LOG_ROTATION, true);
        fileHandler.setLevel(Level.ALL);
        fileHandler.setFormatter(new SimpleFormatter());

        // Each StatsDLogger instance uses its own logger, so handlers of other instances are not
        // shared; its level is inherited from the named logger.
        metricsLogger = Logger.getAnonymousLogger();
        // Records pass or drop according to the level of the logger named "StatsDLogger". Turning
        // off parent handlers keeps metric lines out of the console and root handlers.
        metricsLogger.setParent(Logger.getLogger(METRICS_LOGGER_NAME));
        metricsLogger.setUseParentHandlers(false);
        metricsLogger.addHandler(fileHandler);
    }

    @Override
    public void stop() {
        // Flush, detach and close run in that order so buffered lines reach disk and no later
        // record targets a closed handler. The scheduler is stopped last.
        fileHandler.flush();
        metricsLogger.removeHandler(fileHandler);
        fileHandler.close();
        super.stop();
    }

    @Override
    public void report(SortedMap<String, Gauge> gauges,
        SortedMap<String, Counter> counters,
        SortedMap<String, Histogram> histograms,
        SortedMap<String, Meter> meters,
        SortedMap<String, Timer> timers) {

        // Each run writes gauges, then counters, meters, timers and histograms. Each stream
        // element becomes one record, so meter and histogram elements span several file lines.
        MetricsToStatsDFormatter.formatGauge(gauges).forEach(metricsLogger::info);
        MetricsToStatsDFormatter.formatCounting(counters).forEach(metricsLogger::info);
        MetricsToStatsDFormatter.formatMetered(meters).forEach(metricsLogger::info);
        MetricsToStatsDFormatter.formatTimers(timers).forEach(metricsLogger::info);
        MetricsToStatsDFormatter.formatHistograms(histograms).forEach(metricsLogger::info);
    }
}
