/*
 * Builds and runs the TCP server that agents connect to. The nested Builder collects settings
 * through chained setters; build() then assembles an X509 credential cache, an optional per-agent
 * metrics flag cache and a channel initializer. It picks native Epoll or Java NIO for both event
 * loop groups and the server channel, and adds a health check server on those same groups when one
 * is configured. The facade keeps only the configured bootstrap: start() binds the port and starts
 * the health check server and metrics registry, and stop() closes the listener, the health check
 * server, both groups and the registry in that order.
 */
package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.metrics.CacheMetrics;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.AgentVersion;
import com.pelsavio.ds.comms.CacheLoaderFunction;
import com.pelsavio.ds.comms.DsmCommsFeatureFlags;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.IAgentAuthenticatedListener;
import com.pelsavio.ds.comms.IAgentCommsFacade;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.comms.IAgentMetricsConsumer;
import com.pelsavio.ds.comms.ICredentialService;
import com.pelsavio.ds.comms.ITenantIdCallback;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.config.IConfigProvider;
import com.pelsavio.ds.comms.health.HealthCheckConfig;
import com.pelsavio.ds.comms.health.HealthCheckServer;
import com.pelsavio.ds.comms.ssl.X509CredentialCache;
import com.pelsavio.ds.comms.trace.ITraceCollector;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *          Netty-based {@link IAgentCommsFacade} that accepts agent connections.
 */
public class AgentCommsFacadeNIO implements IAgentCommsFacade {

    /**
     * Setters reject bad values at once with IllegalArgumentException, but build() assumes the
     * required parts are set. It dereferences the SSL configuration straight away, so
     * setSSLConfiguration must be called first, and that configuration must list at least one
     * client TLS protocol.
     */
    public static class Builder {
        /**
         * Prefix under which the metrics of the per-agent metrics flag cache are registered.
         */
        private static final String CACHE_METRICS_PREFIX = "metrics.feature.flag";
        /**
         * Passed with TimeUnit.MINUTES as the time argument of the metrics flag cache, so 10 means
         * ten minutes.
         */
        private static final int FEATURE_FLAG_EXPIRY_TIME_MINUTE = 10;
        /**
         * Passed as the size argument of that same cache.
         */
        private static final int FEATURE_FLAG_EXPIRY_SIZE = 10_000;
        /**
         * Highest TCP port number; setPort accepts 1 to 65535, so 0 and negative values fail.
         */
        private static final int MAX_PORT_RANGE = 65535;
        private int port;
        private ICredentialService credentialService;
        private AgentCommsFacadeMetricsRegistry metricsRegistry;
        private IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener;
        /**
         * A count of 0 is handed unchanged to the event loop group constructor, which then picks
         * its own thread count; neither count is checked by its setter.
         */
        private int bossEventLoopGroupThreadCount = 0;
        private int workerEventLoopGroupThreadCount = 0;
        /**
         * Stays 0 unless setSocketChannelReadTimeoutMs is called, and is passed as-is to the
         * channel initializer.
         */
        private int readTimeoutMs;
        /**
         * Write timeout of 200 ms, used unless setWriteTimeoutInMs supplies another positive
         * value.
         */
        private int writeTimeoutMs = 200;
        private boolean isUseUnpooledBuffer;
        private SSLConfiguration sslConfiguration;
        private CacheLoaderFunction<AgentIdentity, Boolean> cacheLoaderFunction;
        /**
         * Filled in by build(), not by any setter, and only when cacheLoaderFunction is set.
         */
        private GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlag;
        private IAgentMetricsConsumer consumer;
        private CertificateAuthority ca;
        private AgentVersion minimumAgentVersionForCACert;
        private ITenantIdCallback tenantIdCallback;
        private IConfigProvider configProvider;
        private ITraceCollector traceCollector;
        /**
         * Null unless setHealthCheckConfig is called; with null, build() creates no health check
         * server.
         */
        private HealthCheckConfig healthCheckConfig;

        public Builder setPort(int port) {
            Preconditions.checkArgument(port > 0 && port <= MAX_PORT_RANGE, "Port to listen is invalid");
            this.port = port;
            return this;
        }

        public Builder setHealthCheckConfig(HealthCheckConfig config) {
            // When set, build() creates a second listener on the config's port that shares this
            // facade's event loop groups.
            Preconditions.checkArgument(config != null);
            this.healthCheckConfig = config;
            return this;
        }

        public Builder setCredentialService(ICredentialService credentialService) {
            Preconditions.checkArgument(credentialService != null, "credential service cannot be null");
            this.credentialService = credentialService;
            return this;
        }

        public Builder setMetricsRegistry(AgentCommsFacadeMetricsRegistry metricsRegistry) {
            Preconditions.checkArgument(metricsRegistry != null, "Metrics registry cannot be null");
            this.metricsRegistry = metricsRegistry;
            return this;
        }

        public Builder setSSLConfiguration(SSLConfiguration sslConfiguration) {
            Preconditions.checkArgument(sslConfiguration != null, "SSL configuration cannot be null");
            this.sslConfiguration = sslConfiguration;
            return this;
        }

        public Builder setAgentAuthenticatedListener(IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener) {
            Preconditions.checkArgument(agentAuthListener != null, "Agent authenticated listener is null");
            this.agentAuthListener = agentAuthListener;
            return this;
        }

        /**
         * The EventLoop implementation to use for server socket bind and listen to agent's connection
         * @param bossEventLoopGroupThreadCount set the thread count for boss event loop group, default is 0 which will start (2 * CPU cores) NIO threads
         */
        public Builder setBossEventLoopGroupThreadCount(int bossEventLoopGroupThreadCount) {
            this.bossEventLoopGroupThreadCount = bossEventLoopGroupThreadCount;
            return this;
        }

        /**
         * The EventLoop implementation using for processing agent's protocol requests
         * @param workerEventLoopGroupThreadCount set the thread count for worker event loop group, default is 0 which will start (2 * CPU cores) NIO threads
         */
        public Builder setWorkerEventLoopGroupThreadCount(int workerEventLoopGroupThreadCount) {
            this.workerEventLoopGroupThreadCount = workerEventLoopGroupThreadCount;
            return this;
        }

        /**
         * How long should a read timeout occur when expecting agent's data.
         * @param readTimeoutMs in miliseconds
         */
        public Builder setSocketChannelReadTimeoutMs(int readTimeoutMs) {
            Preconditions.checkArgument(readTimeoutMs >= 2_000, "ReadTimeout must be larger than 2000ms(2 seconds)");
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        /**
         * Use unpooled buffer for NIO ByteBuf allocator, default is false
         */
        public Builder setUseUnpooledBuffer() {
            // Once set on a builder there is no way to switch this back off.
            this.isUseUnpooledBuffer = true;
            return this;
        }

        /**
         * Set for agent metrics setup
         */
        public Builder setPollAgentMetrics(CacheLoaderFunction<AgentIdentity, Boolean> cacheLoaderFunction,
                                           IAgentMetricsConsumer consumer) {
            Preconditions.checkArgument(cacheLoaderFunction != null);
            Preconditions.checkArgument(consumer != null);
            // Call order matters: setMetricsRegistry must come first, because build() also gives
            // the registry to the cache metrics it creates from this loader.
            Preconditions.checkState(metricsRegistry != null, "metrics registry must not be null");
            // Loader and consumer are set together here, so in build() they are either both
            // present or both absent.
            this.cacheLoaderFunction = cacheLoaderFunction;
            this.consumer = consumer;
            return this;
        }

        /**
         * Write timeout in milliseconds for agent channels
         */
        public Builder setWriteTimeoutInMs(int writeTimeoutMs) {
            // Only zero and negative values are rejected; there is no higher lower bound, unlike
            // the read timeout.
            Preconditions.checkArgument(writeTimeoutMs > 0);
            this.writeTimeoutMs = writeTimeoutMs;
            return this;
        }

        /**
         * A way to choose new or default(shared) CA for Agent TLS
         */
        public Builder setCertificateAuthority(CertificateAuthority ca) {
            Preconditions.checkArgument(ca != null, "Certificate authority must not be null");
            // The CA reaches the credential cache only when a client hello delay is configured. It
            // reaches the channel initializer only together with a minimum agent version, and the
            // health check server whenever one is built.
            this.ca = ca;
            return this;
        }

        /**
         * To choose if a certain version of Agent can receives Agent TLS cert
         */
        public Builder setMinimumAgentVersionForCACert(AgentVersion minimumAgentVersionForCACert) {
            Preconditions.checkArgument(minimumAgentVersionForCACert != null, "Minimum agent version for sending the CA cert cannot be null");
            this.minimumAgentVersionForCACert = minimumAgentVersionForCACert;
            return this;
        }

        /**
         * A way to retrieve tenant id when the app need it to fetch correct X509 credential
         */
        public Builder setTenantIdCallback(ITenantIdCallback tenantIdCallback) {
            Preconditions.checkArgument(tenantIdCallback != null);
            this.tenantIdCallback = tenantIdCallback;
            return this;
        }

        public Builder setConfigProvider(IConfigProvider configProvider) {
            Preconditions.checkArgument(configProvider != null);
            this.configProvider = configProvider;
            return this;
        }

        public Builder setTraceCollector(ITraceCollector traceCollector) {
            // Unlike the other setters this accepts null, which is passed on to the channel
            // initializer unchanged.
            this.traceCollector = traceCollector;
            return this;
        }

        /**
         * Create new instance of {@link AgentCommsFacadeNIO}
         */
        public AgentCommsFacadeNIO build() throws SSLException {
            // Only the first entry of the client TLS protocol list goes to the credential cache,
            // so for protocols {A, B} the cache is built for A.
            X509CredentialCache.Builder credCacheBuilder = new X509CredentialCache.Builder()
                    .setCredentialService(this.credentialService)
                    .setMetricsRegistry(this.metricsRegistry)
                    .setIsFips(this.sslConfiguration.getIsFips())
                    .setTlsProtocol(this.sslConfiguration.getClientTlsProtocols()[0]);

            // A non-zero client hello delay is the only case in which the credential cache
            // receives the CA; with a delay of 0 the cache is built without it.
            if (this.sslConfiguration.getClientHelloDelayMs() != 0) {
                credCacheBuilder.setCertificateAuthority(this.ca);
            }
            X509CredentialCache x509CredentialCache = credCacheBuilder.build();

            // This cache maps an agent identity to a Boolean through the loader function, and it
            // exists only when setPollAgentMetrics was called.
            if (this.cacheLoaderFunction != null) {
                this.agentMetricsFeatureFlag =
                        new GenericCommsCache<>(this.cacheLoaderFunction,
                                new CacheMetrics(this.metricsRegistry, CACHE_METRICS_PREFIX), FEATURE_FLAG_EXPIRY_TIME_MINUTE, TimeUnit.MINUTES, FEATURE_FLAG_EXPIRY_SIZE);
            }

            // The required parts go into the initializer here. The optional CA, metrics flag and
            // tenant callback are added below only when present, so an unset option is never given
            // to the initializer.
            final AgentCommsFacadeChannelInitializer.Builder channelInitializerBuilder = new AgentCommsFacadeChannelInitializer.Builder()
                    .setX509CredentialCache(x509CredentialCache)
                    .setAgentAuthListener(this.agentAuthListener)
                    .setReadTimeoutMs(this.readTimeoutMs)
                    .setWriteTimeoutMs(this.writeTimeoutMs)
                    .setSSLConfiguration(this.sslConfiguration)
                    .setMetricsRegistry(this.metricsRegistry)
                    .setConfigProvider(this.configProvider)
                    .setTraceCollector(this.traceCollector);

            // Both values are needed: a CA without a minimum agent version, or the reverse, leaves
            // the initializer with neither.
            if (this.ca != null && this.minimumAgentVersionForCACert != null) {
                channelInitializerBuilder
                        .setCertificateAuthority(this.ca)
                        .setMinimumAgentVersionForCACert(this.minimumAgentVersionForCACert);
            }

            // These checks pass or fail together, since the flag cache is built only after
            // setPollAgentMetrics, which also sets the consumer.
            if (this.agentMetricsFeatureFlag != null && this.consumer != null) {
                channelInitializerBuilder
                        .setAgentMetricsFeatureFlag(this.agentMetricsFeatureFlag)
                        .setAgentMetricsConsumer(this.consumer);
            }

            if (this.tenantIdCallback != null) {
                channelInitializerBuilder
                        .setTenantIdCallback(this.tenantIdCallback);
            }

            // Epoll needs both the remote feature flag, which falls back to false, and the OS
            // check. For example, with the flag on but os.name reporting Mac OS X, the facade
            // still uses Java NIO.
            boolean isNativeEpoll = FeatureFlagClient.instance()
                    .boolVariation(DsmCommsFeatureFlags.NATIVE_EPOLL_ENABLED.getKey(), 0, false)
                    && isNativeEpollSupported();

            if (isNativeEpoll) {
                logger.info("OS supports Epoll JNI and is enabled.");
            } else {
                logger.info("Epoll JNI is not enabled, using Java NIO.");
            }

            // One decision drives both groups and the server channel class, because Netty's Epoll
            // server channel can only be registered on an Epoll event loop and the NIO channel
            // only on a NIO one.
            final EventLoopGroup bossEventLoopGroup = isNativeEpoll ?
                    new EpollEventLoopGroup(this.bossEventLoopGroupThreadCount) :
                    new NioEventLoopGroup(this.bossEventLoopGroupThreadCount);

            final EventLoopGroup workerEventLoopGroup = isNativeEpoll ?
                    new EpollEventLoopGroup(this.workerEventLoopGroupThreadCount) :
                    new NioEventLoopGroup(this.workerEventLoopGroupThreadCount);

            final Class<? extends ServerChannel> serverChannelClass = isNativeEpoll ?
                            EpollServerSocketChannel.class
                            : NioServerSocketChannel.class;

            // The health check server is handed the same boss and worker groups and server channel
            // class, so the groups that stop() shuts down are also the ones it was given.
            HealthCheckServer healthCheckServer = null;
            if (this.healthCheckConfig != null) {
                healthCheckServer = new HealthCheckServer.Builder()
                        .setPort(this.healthCheckConfig.getPort())
                        .setServerChannelClass(serverChannelClass)
                        .setHealthCheckSupplier(this.healthCheckConfig.getHealthSupplier())
                        .setBossEventLoopGroup(bossEventLoopGroup)
                        .setWorkerEventLoopGroup(workerEventLoopGroup)
                        .setMetricsRegistry(this.metricsRegistry)
                        .setCertificateAuthority(this.ca)
                        .setSSLConfiguration(this.sslConfiguration)
                        .build();
            }

            // @formatter:off
            final ServerBootstrap facadeBootstrap =
                    new ServerBootstrap()
                            .group(bossEventLoopGroup, workerEventLoopGroup)
                            .channel(serverChannelClass)
                            .option(ChannelOption.SO_BACKLOG, 128)
                            .childHandler(channelInitializerBuilder.build());
            // @formatter:on
            facadeBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
            // Without this flag, accepted channels keep Netty's default allocator; with it, each
            // accepted channel allocates unpooled buffers.
            if (this.isUseUnpooledBuffer) {
                facadeBootstrap.childOption(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT);
            }

            // Only the bootstrap is kept; stop(), isAlive() and isShuttingDown() reach the event
            // loop groups later through its config().
            return new AgentCommsFacadeNIO(this.port, facadeBootstrap, healthCheckServer, this.metricsRegistry);
        }
    }

    /**
     * Private, so instances come only from Builder.build().
     */
    private AgentCommsFacadeNIO(int facadePort, ServerBootstrap facadeBootstrap, HealthCheckServer healthCheckServer,
                                AgentCommsFacadeMetricsRegistry metricsRegistry) {
        this.port = facadePort;
        this.serverBootstrap = facadeBootstrap;
        this.healthCheckServer = healthCheckServer;
        this.metricsRegistry = metricsRegistry;
    }

    @Override
    public void start() throws InterruptedException {
        final ChannelFuture bootstrapChannelFuture;
        try {
            // sync() blocks until the bind finishes and rethrows its failure, so a port already in
            // use lands in the catch and start() fails.
            bootstrapChannelFuture = this.serverBootstrap.bind(this.port).sync();
        } catch (Exception e) {
            logger.error("Failed to bind to port {}", this.port);
            throw e;
        }

        if (this.healthCheckServer != null) {
            try {
                this.healthCheckServer.start();
            } catch (Exception e) {
                logger.error("Failed to start health check", e);
                // If the health check server cannot start, the bound listener is closed, waiting
                // at most 500 ms, before the error is rethrown, so a failed start does not leave
                // the agent port open.
                bootstrapChannelFuture.channel().close().awaitUninterruptibly(SHUTDOWN_WAIT_TIME_MS);
                throw e;
            }
        }

        // Stored only after both listeners have started; on any failure above it stays null, so
        // isAlive() returns false and stop() skips closing it.
        this.serverBootstrapChannel = bootstrapChannelFuture.channel();
        // The metrics registry starts last, only once the server is accepting connections.
        this.metricsRegistry.start();
        logger.info("Started AgentCommsFacadeNIO");
    }

    @Override
    public void stop() {
        // The null check lets stop() run after a start that failed or never happened.
        if (this.serverBootstrapChannel != null) {
            this.serverBootstrapChannel.close().awaitUninterruptibly(SHUTDOWN_WAIT_TIME_MS);
        }

        if (this.healthCheckServer != null) {
            this.healthCheckServer.shutdown(SHUTDOWN_WAIT_TIME_MS);
        }

        // group() is the boss group and childGroup() the worker group. The listener close and each
        // group shutdown wait at most 500 ms, and the health check shutdown is also given 500 ms,
        // so these waits add up.
        this.serverBootstrap.config().group().shutdownGracefully().awaitUninterruptibly(SHUTDOWN_WAIT_TIME_MS);
        this.serverBootstrap.config().childGroup().shutdownGracefully().awaitUninterruptibly(SHUTDOWN_WAIT_TIME_MS);
        this.metricsRegistry.shutdown();
        logger.info("Shut down AgentCommsFacadeNIO");
    }

    @Override
    public boolean isAlive() {
        if (this.serverBootstrapChannel != null) {
            // Requires the listening channel to be active and at least one of the two groups not
            // yet shut down; before a successful start it returns false.
            return this.serverBootstrapChannel.isActive() && (!this.serverBootstrap.config().group().isShutdown() || !this.serverBootstrap.config().childGroup().isShutdown());
        } else {
            return false;
        }
    }

    public boolean isShuttingDown() {
        // True only when both the boss and worker groups report shutting down; if just one does,
        // this returns false.
        return this.serverBootstrap.config().group().isShuttingDown() && this.serverBootstrap.config().childGroup().isShuttingDown();
    }

    @Override
    public int getPort() {
        return this.port;
    }

    /**
     * Only system properties are checked: os.name must equal linux ignoring case, and os.arch must
     * be x86_64 or amd64. For example, Linux on amd64 gives true and Linux on aarch64 gives false.
     */
    private static boolean isNativeEpollSupported() {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");

        return "linux".equalsIgnoreCase(osName) && ("x86_64".equalsIgnoreCase(osArch) || "amd64".equalsIgnoreCase(osArch));
    }

    /**
     * Returns the {@link ServerBootstrap} associated with this instance.
     *
     * @return the {@link ServerBootstrap} associated with this instance.
     */
    public ServerBootstrap getServerBootstrap() {
        return serverBootstrap;
    }

    /**
     * Upper bound for each wait in start() and stop().
     */
    private static final long SHUTDOWN_WAIT_TIME_MS = 500;
    private static final Logger logger = LoggerFactory.getLogger(AgentCommsFacadeNIO.class);
    /**
     * Null until start() fully succeeds.
     */
    private Channel serverBootstrapChannel;
    private final ServerBootstrap serverBootstrap;
    private final int port;
    private HealthCheckServer healthCheckServer;
    private AgentCommsFacadeMetricsRegistry metricsRegistry;
}
