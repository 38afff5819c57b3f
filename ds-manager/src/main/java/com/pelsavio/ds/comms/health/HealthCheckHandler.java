/*
 * Answers each aggregated health-check request with an empty HTTP/1.1 response, 200 when the
 * supplier reports healthy and 503 otherwise, then closes the connection. Success, failure,
 * read-timeout and other exception counts go to the metrics registry. The handler is marked
 * sharable because one instance is installed in every channel pipeline, and it holds only final
 * fields.
 */
package com.pelsavio.ds.comms.health;

import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.ReadTimeoutException;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class HealthCheckHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private static final Logger logger = LoggerFactory.getLogger(HealthCheckHandler.class);
    private final BooleanSupplier isHealthySupplier;
    private final AgentCommsFacadeMetricsRegistry registry;

    public HealthCheckHandler(BooleanSupplier healthSupplier, AgentCommsFacadeMetricsRegistry registry) {
        this.isHealthySupplier = healthSupplier;
        this.registry = registry;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
        final DefaultHttpResponse response;

        // The supplier is asked once per request, so the status reflects health at the moment the
        // request arrives.
        if (isHealthySupplier.getAsBoolean()) {
            // respond with OK if the system is healthy
            registry.counter("dscomms.healthCheck.success").increment();
            response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        } else {
            // respond with 503 when the system is unhealthy
            registry.counter("dscomms.healthCheck.failure").increment();
            response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE);
        }

        logger.trace("Returning HTTP response to health check; status={}, channelId={}",
                response.status().code(), ctx.channel().id());

        // no payload - indicate 0 length header
        HttpUtil.setContentLength(response, 0L);
        // can close connection as health checks are stateless
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Read timeouts come from the ReadTimeoutHandler earlier in the pipeline and are expected
        // for idle clients, so they log only at trace level; anything else logs a warning.
        if (cause instanceof ReadTimeoutException) {
            logger.trace("Closing idle channel; channelId={}", ctx.channel().id());
            registry.counter("dscomms.healthCheck.timeout").increment();
        } else {
            // log exception, close channel and increment exception counter
            logger.warn("Caught exception, closing channel; channelId={}", ctx.channel().id(), cause);
            registry.counter("dscomms.healthCheck.exception").increment();
        }
        // Both branches close the channel, so no connection stays open after an error.
        ctx.close();
    }
}
