/*
 * Runs one metrics exchange on an agent channel as an IStep. onEntry checks that the agent has a
 * GUID and that its feature flag is on, then writes a bodyless GET to /Metrics. channelRead maps
 * the reply status to an outcome, wraps a 200 body with the agent's identity as JSON and passes it
 * to the consumer. Both methods end by closing the context, which under IStep ends the step. The
 * instance carries one piece of state between the two calls: the send time, used for the duration
 * timer and reset after each response.
 */
package com.pelsavio.ds.comms.nio.steps;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.IAgentMetricsConsumer;
import com.pelsavio.ds.comms.ITenantIdCallback;
import com.pelsavio.ds.comms.UnactivatedAgentException;
import com.pelsavio.ds.comms.UnsupportedAgentException;
import com.pelsavio.ds.comms.nio.ChannelUtilities;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks an authenticated agent for its metrics ("GET /Metrics") once the heartbeat is done, when
 * the feature flag is on for that agent, and hands the enriched JSON to the metrics consumer.
 */
public class AgentMetricsStep implements IStep {
    private static final Logger logger = LoggerFactory.getLogger(AgentMetricsStep.class);
    private static final String STEP_NAME = "AgentMetricsStep";
    private static final String OP_NAME = "collectAgentMetrics";
    private static final String METRICS_URI = "/Metrics";

    /**
     * Looked up per agent identity; a missing or null entry counts as off, the same as false.
     */
    private final GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlag;
    private final IAgentMetricsConsumer consumer;
    private final AgentCommsFacadeMetricsRegistry metricsRegistry;
    private final ITenantIdCallback tenantIdCallback;
    /**
     * The send time in epoch milliseconds, or -1 when no request is timed. It is set in onEntry
     * and cleared in the finally block of channelRead.
     */
    private long startCommTime = -1L;

    public AgentMetricsStep(GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlag,
                            IAgentMetricsConsumer consumer, AgentCommsFacadeMetricsRegistry metricsRegistry,
                            ITenantIdCallback tenantIdCallback) {
        Preconditions.checkArgument(agentMetricsFeatureFlag != null);
        Preconditions.checkArgument(consumer != null);
        Preconditions.checkArgument(metricsRegistry != null);
        this.agentMetricsFeatureFlag = agentMetricsFeatureFlag;
        this.consumer = consumer;
        this.metricsRegistry = metricsRegistry;
        this.tenantIdCallback = tenantIdCallback;
    }

    @Override
    public String getStepName() {
        return STEP_NAME;
    }

    /**
     * Throws, so the step is skipped, for an unactivated agent or when the flag is off for it.
     */
    @Override
    public void onEntry(ChannelHandlerContext ctx) throws Exception {
        final AgentIdentity agentIdentity = ChannelUtilities.getAgentIdentity(ctx.channel());
        // A connection whose identity has no agent GUID is counted as unactivated, and the step is
        // skipped before anything is written.
        if (agentIdentity.getAgentGUID() == null) {
            metricsRegistry.counter("dscomms.connState.metrics.unActivated").increment();
            throw new UnactivatedAgentException();
        }
        // Boolean.TRUE.equals treats a null from the cache as disabled instead of failing on
        // unboxing.
        if (!Boolean.TRUE.equals(agentMetricsFeatureFlag.get(agentIdentity))) {
            throw new IllegalStateException("Agent metrics collection is disabled for agent=" + agentIdentity);
        }

        this.startCommTime = System.currentTimeMillis();
        logger.debug("Sending request to collect metrics; channelId={}, agentIdentity={}", ctx.channel().id(), agentIdentity);
        DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET,
                METRICS_URI, Unpooled.EMPTY_BUFFER);
        httpRequest.headers().add(HttpHeaderNames.ACCEPT_ENCODING, "deflate, gzip");
        httpRequest.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        // Only a failed write is handled here: it closes the context, ending the step with no
        // response. After a successful write the step waits for channelRead.
        ctx.writeAndFlush(httpRequest).addListener(future -> {
            if (!future.isSuccess()) {
                logger.debug("Failed to send metrics request; channelId={}", ctx.channel().id(), future.cause());
                ctx.close();
            }
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, FullHttpResponse response) throws Exception {
        try {
            final AgentIdentity agentIdentity = ChannelUtilities.getAgentIdentity(ctx.channel());
            logger.debug("Received agent metrics response; channelId={}, status={}", ctx.channel().id(), response.status());

            // A 404 is treated as an agent without the /Metrics command and a 403 as an
            // unactivated agent. Each is counted and thrown so that it reaches the catch below.
            if (response.status().equals(HttpResponseStatus.NOT_FOUND)) {
                metricsRegistry.counter("dscomms.connState.metrics.unSupported").increment();
                throw new UnsupportedAgentException(agentIdentity, OP_NAME);
            }
            if (response.status().equals(HttpResponseStatus.FORBIDDEN)) {
                metricsRegistry.counter("dscomms.connState.metrics.unActivated").increment();
                throw new UnactivatedAgentException();
            }
            // Any other status that is not 200 is thrown too, so only a 200 reaches the consumer,
            // the success counters and the timer.
            if (!response.status().equals(HttpResponseStatus.OK)) {
                throw new UnsupportedOperationException("Received unknown agent response code " + response.status());
            }

            // Either header may be absent; a null value is written into the JSON as the quoted
            // string "null".
            String agentVersion = response.headers().get(HttpHeaderNames.USER_AGENT);
            String agentPlatform = response.headers().get("Platform");
            String metrics = response.content().toString(StandardCharsets.UTF_8);
            consumer.process(enrich(agentIdentity, agentVersion, agentPlatform, metrics));
            metricsRegistry.counter("dscomms.connState.metrics.total").increment();
            metricsRegistry.counter("dscomms.connState.metrics.success").increment();
            if (this.startCommTime != -1L) {
                metricsRegistry.timer("dscomms.nio.ACT.collectAgentMetricsDuration")
                        .record(System.currentTimeMillis() - this.startCommTime, TimeUnit.MILLISECONDS);
            }
        } catch (UnsupportedOperationException | UnsupportedAgentException | UnactivatedAgentException e) {
            logger.trace("Failed to collect agent metrics; channelId={}", ctx.channel().id(), e);
        } finally {
            // Reset, release and close happen on every path. The response is released here because
            // the step owns it.
            this.startCommTime = -1L;
            response.release();
            // ends this step
            ctx.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.debug("Failed to collect agent metrics; channelId={}", ctx.channel().id(), cause);
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.trace("Channel closed while collecting agent metrics; channelId={}", ctx.channel().id());
    }

    /**
     * Wraps the agent's metrics with who sent them. The tenant ID is added when the callback knows
     * the agent's tenant.
     */
    private String enrich(AgentIdentity agentIdentity, String agentVersion, String agentPlatform, String metrics) {
        // Builds the object by hand: string fields are quoted and escaped, tenantID is a bare
        // number, and metrics is inserted unquoted. Example: GUIDs a and t, version 12.0, platform
        // null and body {"cpu":5} give {"agentGUID": "a", "tenantGUID": "t", "agentVersion":
        // "12.0", "platform": "null", "metrics": {"cpu":5}}.
        StringBuilder json = new StringBuilder();
        json.append("{\"agentGUID\": \"").append(jsonEscape(agentIdentity.getAgentGUID()))
            .append("\", \"tenantGUID\": \"").append(jsonEscape(agentIdentity.getTenantGUID()))
            .append("\", \"agentVersion\": \"").append(jsonEscape(agentVersion))
            .append("\", \"platform\": \"").append(jsonEscape(agentPlatform)).append("\"");
        // tenantID is added only when a callback is set, getDSMFriendlyTenantGUID is non-null and
        // the callback returns a non-null ID.
        if (tenantIdCallback != null && agentIdentity.getDSMFriendlyTenantGUID() != null) {
            Integer tenantId = tenantIdCallback.getTenantId(agentIdentity.getDSMFriendlyTenantGUID());
            if (tenantId != null) {
                json.append(", \"tenantID\": ").append(tenantId);
            }
        }
        // An empty body becomes JSON null. A non-empty body is copied as is, so the result is
        // valid JSON only when the agent sent valid JSON.
        json.append(", \"metrics\": ").append(metrics.isEmpty() ? "null" : metrics).append("}");
        return json.toString();
    }

    private static String jsonEscape(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
