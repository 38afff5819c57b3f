/*
 * Netty inbound handler that fetches metrics from one authenticated agent and then closes the
 * connection. An AgentMetricsCollectionEvent makes it send GET /Metrics and note the start time.
 * The next inbound message must be a FullHttpResponse. A 200 body is wrapped in a JSON envelope
 * with agent GUID, tenant GUID, User-Agent and Platform header values and given to the consumer,
 * while 404, 403 and other statuses are counted or logged and dropped. Whatever the outcome,
 * reading a response closes the channel, resets the timer and releases the message. The close flag
 * lets exceptionCaught tell expected post-close I/O errors from real ones.
 */
package com.pelsavio.ds.comms.nio;

import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.IAgentMetricsConsumer;
import com.pelsavio.ds.comms.UnactivatedAgentException;
import com.pelsavio.ds.comms.UnsupportedAgentException;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCounted;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentMetricsChannelHandler extends ChannelInboundHandlerAdapter {
    protected static final String CHANNEL_HANDLER_NAME = "agentMetricsHandler";
    private static final Logger logger = LoggerFactory.getLogger(AgentMetricsChannelHandler.class);
    private final IAgentMetricsConsumer consumer;
    private final AgentCommsFacadeMetricsRegistry metricsRegistry;
    /**
     * -1 means no request is being timed; it is set when a request is sent and reset after every
     * response.
     */
    private long startCommTime;
    /**
     * Becomes true once channelRead has closed the channel, so later IOExceptions from that close
     * are not logged.
     */
    private boolean isCloseChannelCalled;

    protected AgentMetricsChannelHandler(IAgentMetricsConsumer consumer, AgentCommsFacadeMetricsRegistry metricsRegistry) {
        this.consumer = consumer;
        this.metricsRegistry = metricsRegistry;
        this.startCommTime = -1L;
        this.isCloseChannelCalled = false;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws NoAgentIdentityException {
        try {
            AgentIdentity agentIdentity = ChannelUtilities.getAgentIdentity(ctx.channel());
            if (!(msg instanceof FullHttpResponse)) {
                throw new UnsupportedOperationException("Not a FullHttpResponse; class=" + msg.getClass().getSimpleName());
            }

            FullHttpResponse nettyHttpResponse = (FullHttpResponse) msg;
            logger.debug("Received agent response; channelId={}, status code={}", ctx.channel().id(), nettyHttpResponse.status());

            // Status mapping: 404 means unsupported agent, 403 means unactivated agent, and
            // anything else except 200 is unknown. All three exceptions are caught below and
            // logged only at trace.
            if (nettyHttpResponse.status().equals(HttpResponseStatus.NOT_FOUND)) {
                metricsRegistry.counter("dscomms.connState.metrics.unSupported").increment();
                throw new UnsupportedAgentException(agentIdentity, "collectAgentMetrics");
            }

            if (nettyHttpResponse.status().equals(HttpResponseStatus.FORBIDDEN)) {
                metricsRegistry.counter("dscomms.connState.metrics.unActivated").increment();
                throw new UnactivatedAgentException();
            }

            if (!nettyHttpResponse.status().equals(HttpResponseStatus.OK)) {
                throw new UnsupportedOperationException("Received unknown agent response code " + nettyHttpResponse.status());
            }

            // Missing headers give null, which jsonEscape writes as the text null inside quotes,
            // for example "platform": "null".
            String agentVersion = nettyHttpResponse.headers().get(HttpHeaderNames.USER_AGENT);
            String agentPlatform = nettyHttpResponse.headers().get("Platform");
            String metrics = nettyHttpResponse.content().toString(StandardCharsets.UTF_8);
            StringBuilder enrichedMetrics = new StringBuilder();
            // The body is inserted raw, not escaped, so it must itself be JSON. A body of
            // {"cpu":3} yields {"agentGUID": "...", ..., "metrics": {"cpu":3}}.
            enrichedMetrics.append("{\"agentGUID\": \"").append(jsonEscape(agentIdentity.getAgentGUID())).append("\", \"tenantGUID\": \"").append(jsonEscape(agentIdentity.getTenantGUID())).append("\", \"agentVersion\": \"").append(jsonEscape(agentVersion)).append("\", \"platform\": \"").append(jsonEscape(agentPlatform)).append("\", \"metrics\": ").append(metrics).append("}");
            metricsRegistry.counter("dscomms.connState.metrics.total").increment();
            logger.trace("Got metrics from agent, invoking metrics consumer; channelId={}, agentIdentity={}", ctx.channel().id(), agentIdentity);
            // Exceptions from the consumer other than the caught types propagate after the finally
            // block, and the duration timer and success counter are then skipped.
            consumer.process(enrichedMetrics.toString());
            // Guards against a response arriving without a preceding collection event, which would
            // otherwise record a duration measured from -1.
            if (this.startCommTime != -1L) {
                metricsRegistry.timer("dscomms.nio.ACT.collectAgentMetricsDuration").record(System.currentTimeMillis() - this.startCommTime, TimeUnit.MILLISECONDS);
            }

            logger.trace("Invoked metrics consumer; channelId={}, agentIdentity={}", ctx.channel().id(), agentIdentity);
            metricsRegistry.counter("dscomms.connState.metrics.success").increment();
        } catch (UnsupportedOperationException | UnsupportedAgentException | UnactivatedAgentException e) {
            logger.trace("Failed to collect agent metrics; channelId={}", ctx.channel().id(), e);
            return;
        } finally {
            // Every path closes the channel after one response and resets the timer. The message
            // is released last, after its content has already been copied into a String.
            ctx.close().addListener((f) -> {});
            this.isCloseChannelCalled = true;
            this.startCommTime = -1L;
            if (msg instanceof ReferenceCounted) {
                ((ReferenceCounted) msg).release();
            }
        }

    }

    /**
     * Overrides the adapter's event hook; every event other than the collection event is passed on
     * unchanged.
     */
    public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws NoAgentIdentityException {
        if (!(event instanceof AgentMetricsCollectionEvent)) {
            logger.trace("Unexpected user event; channelId={}, event={}", ctx.channel().id(), event.getClass().getName());
            ctx.fireUserEventTriggered(event);
        } else {
            // Stamped before the identity lookup and write, so the recorded duration covers
            // sending, agent processing and the reply.
            this.startCommTime = System.currentTimeMillis();
            AgentIdentity agentIdentity = ChannelUtilities.getAgentIdentity(ctx.channel());
            logger.debug("Sending request to collect metrics; channelId={}, agentIdentity={}", ctx.channel().id(), agentIdentity);
            // GET with an empty body; the header lets the agent send a deflate or gzip response.
            DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/Metrics", Unpooled.EMPTY_BUFFER);
            httpRequest.headers().add(HttpHeaderNames.ACCEPT_ENCODING, "deflate, gzip");
            ctx.writeAndFlush(httpRequest).addListener(new GenericFutureListener() {
                public void operationComplete(Future future) throws Exception {
                    // A failed write only closes the channel, leaving startCommTime set because no
                    // response will arrive to reset it.
                    if (!future.isSuccess()) {
                        AgentMetricsChannelHandler.logger.warn("Failed to send request to collect metrics; channelId={}, agentIdentity={}", ctx.channel().id(), agentIdentity, future.cause());
                        ctx.close();
                        return;
                    }
                    AgentMetricsChannelHandler.logger.debug("Sent request to collect metrics; channelId={}, agentIdentity={}", ctx.channel().id(), agentIdentity);
                }
            });
        }

    }

    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable t) {
        // Each exception closes the channel. Logging is skipped only for an IOException that
        // follows this handler's own close.
        if (!this.isCloseChannelCalled || !(t instanceof IOException)) {
            logger.warn("Caught exception; channelId={}", channelHandlerContext.channel().id(), t);
        }
        channelHandlerContext.close();

    }

    private static String jsonEscape(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
