package com.pelsavio.ds.comms.trace;

import com.pelsavio.c1ws.metrics.Metrics;

import io.netty.buffer.ByteBuf;

/**
 * Ships one batch of accumulated trace bytes, with outcome metrics going to registry.
 */
public interface ITraceStreamer {
    public void put(ByteBuf trace, Metrics registry);
}
