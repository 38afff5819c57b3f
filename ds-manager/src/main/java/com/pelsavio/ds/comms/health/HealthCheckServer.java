/*
 * Runs a TLS HTTP server that answers health checks; it is configured through a builder and then
 * started and stopped by its owner. The Builder collects the port, health supplier, event loop
 * groups, SSL configuration, certificate authority and metrics registry. Its build method checks
 * the required pieces, creates the server SslContext and wires a ServerBootstrap with
 * HealthCheckChannelInitializer as the child handler. start binds the port and keeps the bound
 * channel; shutdown and isAlive act on that channel, so neither has any effect before start.
 */
package com.pelsavio.ds.comms.health;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.ssl.HealthCheckKeyManager;
import com.pelsavio.ds.comms.ssl.TlsCiphers;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple HTTP server for servicing health checks
 */
public class HealthCheckServer {

    private final ServerBootstrap bootstrap;
    private final int port;
    /**
     * Set by start and cleared by shutdown; null means not bound, which makes shutdown a no-op and
     * isAlive false.
     */
    private Channel bootstrapChannel;

    public static class Builder {
        /**
         * Highest TCP port number, so setPort accepts 1 through 65535.
         */
        private static final int MAX_PORT_RANGE = 0xFFFF;

        private int port;
        private BooleanSupplier healthSupplier;
        private EventLoopGroup bossGroup;
        private EventLoopGroup workerGroup;
        private SSLConfiguration sslConfiguration;
        private CertificateAuthority certificateAuthority;
        private AgentCommsFacadeMetricsRegistry registry;
        /**
         * Defaults to the NIO server channel; a different class has to match the type of the event
         * loop groups supplied.
         */
        private Class<? extends ServerChannel> serverChannelClass = NioServerSocketChannel.class;

        public Builder setPort(int port) {
            // Checked when set, so an out-of-range value such as 70000 fails at once with
            // IllegalArgumentException.
            Preconditions.checkArgument(port > 0 && port <= MAX_PORT_RANGE,
                    "Port to listen is invalid");
            this.port = port;
            return this;
        }

        public Builder setHealthCheckSupplier(BooleanSupplier healthSupplier) {
            Preconditions.checkArgument(healthSupplier != null, "health supplier cannot be null");
            this.healthSupplier = healthSupplier;
            return this;
        }

        public Builder setSSLConfiguration(SSLConfiguration sslConfiguration) {
            Preconditions.checkArgument(sslConfiguration != null);
            this.sslConfiguration = sslConfiguration;
            return this;
        }

        public Builder setCertificateAuthority(CertificateAuthority ca) {
            Preconditions.checkArgument(ca != null);
            this.certificateAuthority = ca;
            return this;
        }

        public Builder setBossEventLoopGroup(EventLoopGroup bossGroup) {
            Preconditions.checkArgument(bossGroup != null);
            this.bossGroup = bossGroup;
            return this;
        }

        public Builder setWorkerEventLoopGroup(EventLoopGroup workerGroup) {
            Preconditions.checkArgument(workerGroup != null);
            this.workerGroup = workerGroup;
            return this;
        }

        public Builder setMetricsRegistry(AgentCommsFacadeMetricsRegistry metricsRegistry) {
            Preconditions.checkArgument(metricsRegistry != null);
            this.registry = metricsRegistry;
            return this;
        }

        public Builder setServerChannelClass(Class<? extends ServerChannel> serverChannelClass) {
            Preconditions.checkArgument(serverChannelClass != null);
            this.serverChannelClass = serverChannelClass;
            return this;
        }

        private static SslContext createSslContext(SSLConfiguration sslConfiguration, CertificateAuthority ca) throws SSLException {
            // The key manager is built from the certificate authority, and cipher suites and TLS
            // versions are limited to the default cipher list and the configured server protocols.
            return SslContextBuilder.forServer(new HealthCheckKeyManager(ca))
                    .ciphers(Arrays.asList(TlsCiphers.DEFAULT_CIPHERS))
                    .protocols(sslConfiguration.getServerTlsProtocols())
                    .build();
        }

        public HealthCheckServer build() throws SSLException {
            // Missing pieces fail with IllegalStateException before any SSL or bootstrap work is
            // done.
            Preconditions.checkState(sslConfiguration != null, "Must set SSL configuration");
            Preconditions.checkState(certificateAuthority != null, "Must set certificate authority");
            Preconditions.checkState(bossGroup != null && workerGroup != null, "Must set Event Loop groups");
            Preconditions.checkState(healthSupplier != null, "Must set health check supplier");

            // createSslContext runs here, so an SSLException from bad SSL settings surfaces from
            // build rather than from start.
            ServerBootstrap bootstrap = new ServerBootstrap()
                    .channel(serverChannelClass)
                    .group(bossGroup, workerGroup)
                    .childHandler(new HealthCheckChannelInitializer(healthSupplier, createSslContext(sslConfiguration, certificateAuthority), registry));
            return new HealthCheckServer(port, bootstrap);
        }
    }

    private HealthCheckServer(int port, ServerBootstrap bootstrap) {
        this.bootstrap = bootstrap;
        this.port = port;
    }

    public void start() throws InterruptedException {
        // sync blocks until the bind completes and rethrows a bind failure, such as a port already
        // in use, so bootstrapChannel is only set for a bound server.
        this.bootstrapChannel = bootstrap.bind(port).sync().channel();
        logger.info("Started heartbeat health check on port {}", port);
    }

    public void shutdown(long timeoutMs) {
        if (bootstrapChannel != null) {
            // Waits at most timeoutMs for the close; the event loop groups came from the builder
            // and are not shut down here.
            bootstrapChannel.close().awaitUninterruptibly(timeoutMs, TimeUnit.MILLISECONDS);
            bootstrapChannel = null;
        }
    }

    public boolean isAlive() {
        if (bootstrapChannel != null) {
            // Alive means the listening channel is active and at least one of the worker and boss
            // groups has not been shut down.
            return bootstrapChannel.isActive() &&
                    (!bootstrap.config().childGroup().isShutdown() || !bootstrap.config().group().isShutdown());
        }

        return false;
    }

    private static final Logger logger = LoggerFactory.getLogger(HealthCheckServer.class);
}
