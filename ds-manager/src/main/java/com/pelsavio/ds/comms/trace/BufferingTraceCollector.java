/*
 * Batches traces as UTF-8 JSON, written back to back into one shared byte buffer, and passes the
 * buffer to an ITraceStreamer when the next trace would not fit. add serializes the trace and
 * compares its size with the space left under maxBufferSize. When there is not enough room, it
 * swaps in a fresh buffer with compareAndSet, streams the old buffer, and then appends the trace
 * to whichever buffer is current.
 */
package com.pelsavio.ds.comms.trace;

import com.google.gson.Gson;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferingTraceCollector implements ITraceCollector {

    private static final Logger logger = LoggerFactory.getLogger(BufferingTraceCollector.class);
    private static final Gson gson = new Gson();

    private final int maxBufferSize;
    /**
     * Holds the buffer being filled; a full buffer is replaced, never cleared, so a buffer already
     * handed to the streamer is not written again.
     */
    private final AtomicReference<ByteBuf> accumulated;
    private final ITraceStreamer traceStreamer;

    public BufferingTraceCollector(int maxBufferSize, ITraceStreamer traceStreamer) {
        this.maxBufferSize = maxBufferSize;
        this.accumulated = new AtomicReference<>(Unpooled.buffer());
        this.traceStreamer = traceStreamer;
    }

    public synchronized void add(Trace t, AgentCommsFacadeMetricsRegistry registry) {
        try {
            ByteBuf buf;
            byte[] json = gson.toJson(t).getBytes(StandardCharsets.UTF_8);
            ByteBuf tBuf = Unpooled.buffer().writeBytes(json);

            buf = accumulated.get();
            // Example: with maxBufferSize 1000 and 900 bytes held, 100 are free, so a 150-byte
            // trace streams the 900 bytes and starts the new buffer with itself.
            int availableInBuf = maxBufferSize - buf.readableBytes();

            if (tBuf.readableBytes() > availableInBuf) {
                // Only the thread whose compareAndSet swaps in the fresh buffer streams the old
                // one.
                boolean isBufReset = accumulated.compareAndSet(buf, Unpooled.buffer());

                if (isBufReset) {
                    traceStreamer.put(buf, registry);
                    logger.trace ("Drained to stream, numBytes={}", buf.readableBytes());
                    registry.distributionSummary("dscomms.tracer.putRecordDataInBytes").record(buf.readableBytes());
                } else {
                    registry.counter("dscomms.tracer.putRecordConcurrency").increment();
                }
            }

            // Re-reads the reference so the trace lands in the new buffer after a swap. A trace
            // longer than maxBufferSize is still appended whole.
            accumulated.get().writeBytes(tBuf);
        } catch (Exception e) {
                logger.error("Failed to add trace", e);
                registry.counter("dscomms.tracer.addFailure").increment();
        }
    }
}
