/*
 * After TLS auth succeeds, wraps the TLS socket in an SSLSocketProxy carrying the agent identity
 * and a fresh list of connection stages, then hands the proxy to a delegate
 * authenticated-listener. The stage list holds a MetricsAgentConnStage only once
 * setPollAgentMetrics has been called, and always ends with CloseAgentConnStage. If building the
 * proxy or the delegate fails, the fail counter is bumped, the real socket is closed and the
 * exception is rethrown. A successful delegate call bumps the pass counter. shutdown releases
 * nothing and only logs.
 */
package com.pelsavio.ds.comms.oio;

import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.comms.AgentAuthListenerException;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.CacheLoaderFunction;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.IAgentAuthenticatedListener;
import com.pelsavio.ds.comms.IAgentMetricsConsumer;
import com.pelsavio.ds.comms.metrics.CacheMetrics;
import com.pelsavio.ds.comms.ssl.X509CredentialCache;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAuthListenerWithoutSocketPersist extends AbstractConnectionEstablishedListener {
    private static final Logger logger = LoggerFactory.getLogger(AgentAuthListenerWithoutSocketPersist.class);

    private final X509CredentialCache x509CredentialCache;
    /**
     * The delegate only ever receives the proxy, never the raw TLS socket.
     */
    private final IAgentAuthenticatedListener agentAuthListener;

    private final Id agentAuthPassMetric;
    private final Id agentAuthFailMetric;

    /**
     * Null until setPollAgentMetrics runs. While it is null, connections get no metrics stage.
     */
    private GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlagCache;
    private IAgentMetricsConsumer agentMetricsConsumer;
    private int agentMetricsSocketTimeoutMs;

    public AgentAuthListenerWithoutSocketPersist(IAgentAuthenticatedListener agentAuthListener,
                                    X509CredentialCache x509CredentialCache,
                                    Registry metricsRegistry,
                                    boolean isStrongCipherSuites) {
        super(metricsRegistry, isStrongCipherSuites);
        Preconditions.checkArgument(agentAuthListener != null);
        Preconditions.checkArgument(x509CredentialCache != null);
        Preconditions.checkArgument(metricsRegistry != null);

        this.x509CredentialCache = x509CredentialCache;
        this.agentAuthListener = agentAuthListener;
        this.agentAuthPassMetric = this.metricsRegistry.createId("dscomms.agentauthlistener.pass");
        this.agentAuthFailMetric = this.metricsRegistry.createId("dscomms.agentauthlistener.fail");
    }

    public Registry getRegistry() {
        return metricsRegistry;
    }

    /**
     * Set up polling agent connection states
     * @param agentMetricsFeatureFlag cache which powers feature flag to turn on/off time state changes
     * @param agentMetricsConsumer receives the metrics data for processing
     * @param agentMetricsSocketTimeoutMs amount of time to let socket wait for the message (ms)
     */
    public void setPollAgentMetrics(CacheLoaderFunction<AgentIdentity, Boolean> agentMetricsFeatureFlag,
                                    IAgentMetricsConsumer agentMetricsConsumer, int agentMetricsSocketTimeoutMs) {

        Preconditions.checkArgument(agentMetricsFeatureFlag != null, "Agent metrics feature flag evaluation cannot be null");
        Preconditions.checkArgument(agentMetricsConsumer != null, "Agent metrics consumer cannot be null");
        // Zero is accepted.
        Preconditions.checkArgument(agentMetricsSocketTimeoutMs >= 0, "Agent metrics socket timeout must be >= 0");

        CacheMetrics cacheMetrics = new CacheMetrics(metricsRegistry, "dscomms.connState.metrics.");
        // Wraps the flag loader in a GenericCommsCache keyed by AgentIdentity, with cache metrics
        // reported under the dscomms.connState.metrics. prefix.
        this.agentMetricsFeatureFlagCache =
                new GenericCommsCache<>(agentMetricsFeatureFlag, cacheMetrics,
                                        10, MetricsAgentConnStage.EVICTION_UNIT, 10000);

        this.agentMetricsConsumer = agentMetricsConsumer;
        this.agentMetricsSocketTimeoutMs = agentMetricsSocketTimeoutMs;
    }

    @Override
    protected X509CredentialCache getX509CredentialCache() {
        return x509CredentialCache;
    }

    @Override
	public void onAuthSuccess(final String heartbeatID, final Socket socket, final AgentIdentity agentIdentity) throws AgentAuthListenerException {
        // The socket must be the SSLSocket built by handle. Anything else fails with
        // IllegalArgumentException before any counter changes.
        Preconditions.checkArgument(socket instanceof SSLSocket);
        SSLSocket sslSocket = (SSLSocket)socket;

        String remoteIP = sslSocket.getInetAddress().getHostAddress();
        int remotePort = sslSocket.getPort();

        try {
            // A new stage iterator is built for each connection, so no stage sequence is shared
            // between sockets.
            SSLSocketProxy sslSocketProxy = new SSLSocketProxy(sslSocket, getStageIterator(), metricsRegistry);
            sslSocketProxy.setIdentity(agentIdentity);

            logger.trace("Invoking agent authenticated listener (mgr); agentIdentity={}, src={}:{}",
                    agentIdentity, remoteIP, remotePort);

            agentAuthListener.onAuthSuccess(heartbeatID, sslSocketProxy, agentIdentity);

            metricsRegistry.counter(agentAuthPassMetric).increment();

            logger.trace("Invoked agent authenticated listener (mgr); agentIdentity={},src={}:{}",
                    agentIdentity, remoteIP, remotePort);

        } catch (Exception e) {
            metricsRegistry.counter(agentAuthFailMetric).increment();

            // Closes the real socket, not the proxy. handle in the base class closes it again,
            // which has no effect on a socket that is already closed.
            super.close(sslSocket);
            throw e;
        }
    }

    /**
     * Holds nothing to release, so this only logs.
     */
    @Override
    public void shutdown() {
        logger.info("Shut down");
    }

    /**
     * Order matters: the metrics stage, when present, comes first and the close stage is always
     * last. For example, without setPollAgentMetrics the list is just
     * [CloseAgentConnStage.INSTANCE].
     */
    private Iterator<IAgentConnStage> getStageIterator() {
        List<IAgentConnStage> stages = new ArrayList<>();

        if (this.agentMetricsFeatureFlagCache != null) {
            stages.add(new MetricsAgentConnStage(this.agentMetricsFeatureFlagCache,
                            this.agentMetricsConsumer,
                            this.agentMetricsSocketTimeoutMs,
                            metricsRegistry));
        }
        stages.add(CloseAgentConnStage.INSTANCE);

        // The list is unmodifiable, so calling remove on the iterator throws instead of dropping a
        // stage.
        return Collections.unmodifiableList(stages).iterator();
    }
}
