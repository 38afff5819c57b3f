/*
 * Builds the per-connection Netty pipeline for the health-check endpoint: TLS, a one-second read
 * timeout, HTTP decoding and aggregation, then the health-check handler. One HealthCheckHandler,
 * created in the constructor around the health supplier, serves every channel. Each initialized
 * channel adds one to the dscomms.healthCheck counter.
 */
package com.pelsavio.ds.comms.health;

import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckChannelInitializer  extends ChannelInitializer<Channel> {
    private static final Logger logger = LoggerFactory.getLogger(HealthCheckChannelInitializer.class);
    /**
     * Zero lets through only requests with no body, such as a plain GET, to be aggregated and
     * passed to the handler.
     */
    private static final int MAX_CONTENT_LENGTH = 0;
    /**
     * A connection idle for one second raises ReadTimeoutException, which HealthCheckHandler
     * counts before closing the channel.
     */
    private static final int READ_TIMEOUT_MS = 1_000;
    private final HealthCheckHandler healthCheckHandler;
    private final SslContext sslContext;
    private final AgentCommsFacadeMetricsRegistry registry;

    public HealthCheckChannelInitializer(
            final BooleanSupplier healthSupplier, SslContext sslContext, AgentCommsFacadeMetricsRegistry registry) {
        this.healthCheckHandler = new HealthCheckHandler(healthSupplier, registry);
        this.sslContext = sslContext;
        this.registry = registry;
    }

    @Override
    protected void initChannel(Channel ch) {
        // TLS comes first so every later handler sees decrypted bytes, and the aggregator must
        // precede the handler because the handler only accepts FullHttpRequest.
        ch.pipeline().addLast(
                sslContext.newHandler(ByteBufAllocator.DEFAULT),
                new ReadTimeoutHandler(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                new HttpServerCodec(),
                // allows control over the length of incoming http payload
                // if exceeded, will respond with 413 payload too big
                new HttpObjectAggregator(MAX_CONTENT_LENGTH),
                healthCheckHandler
        );
        logger.debug("Initialized health check channel pipeline, localAddresss={}, remoteAddress={}, channelId={}",
                ch.localAddress(), ch.remoteAddress(), ch.id());
        registry.counter("dscomms.healthCheck").increment();
    }
}
