package com.pelsavio.ds.comms.trace;

import com.pelsavio.c1ws.metrics.Metrics;

/**
 * Receives one trace per channel event, with metrics going to registry.
 */
public interface ITraceCollector {
    public void add(Trace t, Metrics registry);
}
