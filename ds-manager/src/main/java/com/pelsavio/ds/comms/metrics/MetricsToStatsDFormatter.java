/*
 * Renders Dropwizard metrics as StatsD-style text of the form "name:value|type", producing one
 * stream element per metric and turning "<>" tag delimiters into dots. Counter and meter counts
 * are sent as the change since the previous call, tracked in the static LAST_COUNTS map that every
 * caller in the JVM shares. The first time a key is seen, its full count is sent. A null map
 * yields an empty stream.
 */
package com.pelsavio.ds.comms.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class MetricsToStatsDFormatter {

    /**
     * Keys carry a "c:" or "m:" prefix, so a counter and a meter with the same name keep separate
     * baselines. Entries are only ever added or replaced.
     */
    private static final Map<String, Long> LAST_COUNTS = new ConcurrentHashMap<>();

    private MetricsToStatsDFormatter() {

    }

    public static Stream<String> formatGauge(Map<String, Gauge> gauges) {
        if (gauges == null) {
            return Stream.empty();
        } 
        // The value is rendered with toString. For example, gauge "a<>b" holding 0.5 becomes
        // "a.b:0.5|g".
        return gauges.entrySet().stream()
                .map(e -> replaceTagDelim(e.getKey()) + ":" + e.getValue().getValue().toString() + "|g");
    }

    public static Stream<String> formatCounting(Map<String, Counter> counters) {
        if (counters == null) {
            return Stream.empty();
        } 
        // If counter "x" reads 10 and then 15 on successive reports, the output is "x:10|c" and
        // then "x:5|c". A counter that goes down produces a negative delta.
        return counters.entrySet().stream()
                .map(e -> replaceTagDelim(e.getKey()) + ":" + String.valueOf(delta("c:" + e.getKey(), e.getValue().getCount())) + "|c");
    }

    /**
     * Each meter produces one string of five newline-separated lines: the count change since the last
     * report as a counter, the 1, 5 and 15 minute rates as "|g", and the mean rate as "|m".
     */
    public static Stream<String> formatMetered(Map<String, ? extends Metered> meters) {
        if (meters == null) {
            return Stream.empty();
        }
        return meters.entrySet().stream()
                .map(e -> replaceTagDelim(e.getKey()) + ":" + String.valueOf(delta("m:" + e.getKey(), e.getValue().getCount())) + "|c\n" +
                        replaceTagDelim(e.getKey()) + ".rate.1m:" + String.valueOf(e.getValue().getOneMinuteRate()) + "|g\n" +
                        replaceTagDelim(e.getKey()) + ".rate.5m:" + String.valueOf(e.getValue().getFiveMinuteRate()) + "|g\n" +
                        replaceTagDelim(e.getKey()) + ".rate.15m:" + String.valueOf(e.getValue().getFifteenMinuteRate()) + "|g\n" +
                        replaceTagDelim(e.getKey()) + ".rate.mean:" + String.valueOf(e.getValue().getMeanRate()) + "|m");
    }

    public static Stream<String> formatTimers(Map<String, Timer> timers) {
        if (timers == null) {
            return Stream.empty();
        }
        // Only the raw snapshot mean is sent, without the reporter's duration-unit conversion.
        return timers.entrySet().stream()
                .map(e -> replaceTagDelim(e.getKey()) + ":" + e.getValue().getSnapshot().getMean() + "|g");
    }

    public static Stream<String> formatHistograms(Map<String, Histogram> histograms) {
        if (histograms == null) {
            return Stream.empty();
        }
        // Each histogram produces one element of three lines with a trailing newline, which the
        // metered output lacks.
        return histograms.entrySet().stream()
                .map(e -> replaceTagDelim(e.getKey()) + ".mean" + ":" + e.getValue().getSnapshot().getMean() + "|g\n" +
                          replaceTagDelim(e.getKey()) + ".min" + ":" + e.getValue().getSnapshot().getMin() + "|g\n" +
                          replaceTagDelim(e.getKey()) + ".max" + ":" + e.getValue().getSnapshot().getMax() + "|g\n");
    }

    /**
     * put swaps in the new count atomically and returns the old one. For example, key "c:x"
     * holding 10 and receiving 15 returns 5.
     */
    private static long delta(String key, long count) {
        Long previous = LAST_COUNTS.put(key, count);
        return previous == null ? count : count - previous;
    }

    private static String replaceTagDelim(String name){
        // "<>" holds no regex metacharacters, so it is replaced literally. "x.k<>v" becomes
        // "x.k.v".
        return name.replaceAll("<>", ".");
    }
}
