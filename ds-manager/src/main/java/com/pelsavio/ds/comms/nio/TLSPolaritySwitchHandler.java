package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.ssl.X509CredentialCache;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each channel starts as a TLS server. If nothing is read within the ClientHello delay, the server
 * handler is replaced by a TLS client handler.
 */
public class TLSPolaritySwitchHandler extends IdleStateHandler {

    private static final Logger logger = LoggerFactory.getLogger(TLSPolaritySwitchHandler.class);

    private final X509CredentialCache x509CredentialCache;
    private final SSLConfiguration sslConfiguration;
    private final AgentCommsFacadeMetricsRegistry metricsRegistry;

    /**
     * Constructor used for configuring Handler, a ClientHello delay in
     * {@code sslConfiguration} is used as the idle interval to switch protocol
     * from server to client.
     *
     * @param x509CredentialCache
     *            the source of client SSL context, cannot be {@code null}
     * @param sslConfiguration
     *            the SSL configuration for client; a {@code null} value or a
     *            zero ClientHello delay is rejected
     * @param metricsRegistry
     *            the metrics registry used for reporting, cannot be
     *            {@code null}
     */
    protected TLSPolaritySwitchHandler(
            X509CredentialCache x509CredentialCache, SSLConfiguration sslConfiguration, AgentCommsFacadeMetricsRegistry metricsRegistry) {
        // Only the all-idle timer is set; zero reader and writer times disable those timers. A
        // null configuration maps to 0, so the check below rejects it.
        super(false, 0, 0,
                sslConfiguration != null ? sslConfiguration.getClientHelloDelayMs() : 0,
                TimeUnit.MILLISECONDS);

        Preconditions.checkArgument(x509CredentialCache != null);
        Preconditions.checkArgument(metricsRegistry != null);
        // With a zero all-idle time the idle handler never fires, so the switch to client could
        // never happen.
        Preconditions.checkArgument(super.getAllIdleTimeInMillis() != 0); // disable handler if this is violated

        this.x509CredentialCache = x509CredentialCache;
        this.sslConfiguration = sslConfiguration;
        this.metricsRegistry = metricsRegistry;
    }

    /**
     * Replaces the TLS server with TLS client handler and fires the
     * {@link SwitchedToTLSClientEvent} for subordinate handlers.
     *
     * @param ctx
     *            channel handler context
     * @param evt
     *            idle state event
     */
    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws GeneralSecurityException {
        // Only ALL_IDLE events can reach this method, as that is the only timer configured.
        logger.trace("Channel is idle, switching to TLS client; channelId={}", ctx.channel().id());
        // Remove itself, since handler for client mode will be added shortly
        ctx.pipeline().remove(this);

        // Fired before the SSL handler is replaced, so later handlers can remove themselves first.
        ctx.fireUserEventTriggered(SwitchedToTLSClientEvent.getInstance());

        // Add SSL client mode handler
        final SslHandler clientSslHandler = SSLHandlerFactory.buildClientSSLHandler(x509CredentialCache, sslConfiguration);
        // The handler under this name must already be in the pipeline, or Netty throws. The same
        // name is reused so later lookups by name still find the SSL handler.
        ctx.pipeline().replace(sslConfiguration.getSslHandlerName(), sslConfiguration.getSslHandlerName(), clientSslHandler);
        metricsRegistry.counter("dscomms.tls.client").increment();
        logger.trace("Pipeline contains {}; channelId={}", ctx.channel().pipeline(), ctx.channel().id());
    }

    /**
     * This is called in case a read operation occurs within configured delay
     * period (ref.
     * {@link SSLConfiguration#getClientHelloDelayMs()}).
     *
     * The TLS server handler is already in the pipeline and thus it will get
     * client hello and trigger the server part. The client part will no
     * longer be triggered since this handler removes itself.
     *
     * @param ctx
     *            channel handler context
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Runs on the first completed read, which is taken as the peer sending a ClientHello.
        logger.trace("Channel reads detected, will not switch to TLS client; channelId={}", ctx.channel().id());
        metricsRegistry.counter("dscomms.tls.server").increment();
        // Remove itself, TLS server handler is already present in the pipeline
        ctx.pipeline().remove(this);
        // Passed on so that later handlers still see the read completion.
        ctx.fireChannelReadComplete();
    }
}
