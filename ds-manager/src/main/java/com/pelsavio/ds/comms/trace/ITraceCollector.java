/*
 * Contract for accepting one trace along with the registry used for its metrics.
 */
package com.pelsavio.ds.comms.trace;

import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

public interface ITraceCollector {
    public void add(Trace t, AgentCommsFacadeMetricsRegistry registry);
}
