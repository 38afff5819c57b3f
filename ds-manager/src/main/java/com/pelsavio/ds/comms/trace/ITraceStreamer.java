/*
 * Contract for shipping one buffer of accumulated trace bytes onward, recording metrics in the
 * given registry.
 */
package com.pelsavio.ds.comms.trace;

import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.buffer.ByteBuf;

public interface ITraceStreamer {
    public void put(ByteBuf trace, AgentCommsFacadeMetricsRegistry registry);
}
