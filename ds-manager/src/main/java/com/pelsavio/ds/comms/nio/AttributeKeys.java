package com.pelsavio.ds.comms.nio;

import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.AgentVersion;

import io.netty.util.AttributeKey;

/**
 *  Common {@link AttributeKey} objects for traversing through the pipeline or for storing state in {@link io.netty.channel.ChannelHandlerContext}.
 */
public final class AttributeKeys {
    /**
     * AttributeKey.valueOf returns the same key for the same name across the JVM. None of these
     * names may be reused elsewhere with a different value type.
     */
    public static final AttributeKey<String> HEARTBEAT_ID = AttributeKey.valueOf("heartbeatID");

    public static final AttributeKey<AgentIdentity> AGENT_IDENTITY = AttributeKey.valueOf("agentIdentity");

    public static final AttributeKey<AgentCommsFacadeMetricsRegistry> METRICS_REGISTRY = AttributeKey.<AgentCommsFacadeMetricsRegistry>valueOf("metricsRegistry");

    public static final AttributeKey<Long> CONNECTION_CREATED_AT = AttributeKey.valueOf("createdAt");

    public static final AttributeKey<AgentVersion> AGENT_VERSION = AttributeKey.valueOf("agentVersion");

    /**
     * The platform the agent reports in its "Platform" response header.
     */
    public static final AttributeKey<String> AGENT_PLATFORM = AttributeKey.valueOf("agentPlatform");

    /**
     * Whether the agent's request needs to be converted to a Netty request.
     */
    public static final AttributeKey<Boolean> NETTY_REQUEST_CONVERSION = AttributeKey.<Boolean>valueOf("nettyRequestConversion");
    public static final AttributeKey<Boolean> FORCE_CLOSE = AttributeKey.<Boolean>valueOf("forceClose");

    /**
     * The host header when agent sends HTTP request to DSM.
     */
    public static final AttributeKey<String> AGENT_HOST_ADDRESS = AttributeKey.<String>valueOf("agentHostAddress");

    /**
     * This is a constant holder and cannot be instantiated.
     */
    private AttributeKeys() {}
}
