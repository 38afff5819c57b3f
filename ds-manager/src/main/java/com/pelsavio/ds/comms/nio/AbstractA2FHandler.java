/*
 * Netty handler base class that turns a completed TLS handshake into an authenticated agent. On
 * handshake success it reads the peer certificate chain from the SslHandler registered under the
 * configured name, builds an AgentIdentity, stores it on the channel and records its key length.
 * It then passes the identity to the subclass through notifyAgentAuth. Genuine TLS failures are
 * counted and close the channel. Exceptions and channel inactivity are forwarded down the pipeline
 * at most once, and exceptions close the channel. Every close goes through close(), which records
 * connection duration using the context captured in handlerAdded and then completes the caller's
 * promise.
 */
package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Counter;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.ssl.SslCloseCompletionEvent;
import io.netty.handler.ssl.SslCompletionEvent;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractA2FHandler extends ChannelDuplexHandler {
    protected static final String CHANNEL_HANDLER_NAME = "a2fHandler";
    private static final Logger logger = LoggerFactory.getLogger(AbstractA2FHandler.class);
    private static final String UNEXPECTED_CLIENT_HELLO_MESSAGE = "Unexpected handshake message: client_hello";
    private static final String SSL_HANDLER_REMOVED_MESSAGE = "SslHandler removed before handshake completed";
    protected final SSLConfiguration sslConfiguration;
    protected final AgentCommsFacadeMetricsRegistry metricsRegistry;
    /**
     * Set once an exception or inactivity signal has been forwarded and never reset, so a handler
     * instance forwards at most one for its whole life.
     */
    private boolean firedException = false;
    /**
     * Only chooses the log level in exceptionCaught: warn once the agent is authenticated, trace
     * before.
     */
    private boolean isHandshakeCompleted = false;
    /**
     * Captured in handlerAdded; recordConnDuration reads the channel through it, so closes only
     * work after the handler has been added.
     */
    private ChannelHandlerContext channelHandlerContext;

    protected AbstractA2FHandler(SSLConfiguration sslConfiguration, AgentCommsFacadeMetricsRegistry metricsRegistry) {
        this.sslConfiguration = sslConfiguration;
        this.metricsRegistry = metricsRegistry;
    }

    @Override
    public void channelInactive(ChannelHandlerContext channelHandlerContext) throws Exception {
        metricsRegistry.counter("dscomms.socket.close").increment();
        logger.trace("Handling channelInactive, channelID={}", channelHandlerContext.channel().id());
        metricsRegistry.counter("dscomms.nio.ACT.channelInactiveCaught").increment();
        // Inactivity is reported downstream as an IOException, so later handlers see the closed
        // socket through exceptionCaught like any other failure.
        fireExIfNotLastInPipeline(channelHandlerContext, new IOException("Channel Inactive"));
    }

    @Override
    public void handlerAdded(ChannelHandlerContext channelHandlerContext) {
        this.channelHandlerContext = channelHandlerContext;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable t) {
        metricsRegistry.counter("dscomms.nio.ACT.exCaught").increment();

        // Read timeouts are counted here in addition to the general exception counter above.
        if (t instanceof ReadTimeoutException) {
            metricsRegistry.counter("dscomms.nio.ACT.readTimeout").increment();
        }
        if (isHandshakeCompleted) {
            logger.warn("Caught exception post-authentication; channelID={}", channelHandlerContext.channel().id(), t);
        } else {
            logger.trace("Caught exception pre-authentication; channelID={}", channelHandlerContext.channel().id(), t);
        }

        // Forward first, then close with a fresh promise that nobody else waits on; the close path
        // still records the connection duration.
        fireExIfNotLastInPipeline(channelHandlerContext, t);
        this.close(channelHandlerContext, channelHandlerContext.channel().newPromise());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext channelHandlerContext, Object event) throws Exception {
        logger.debug("Handling event type:{}; channelID={}", event, channelHandlerContext.channel().id());
        Counter sslSuccess = metricsRegistry.counter("dscomms.upgradetls.pass");
        Counter sslFailure = metricsRegistry.counter("dscomms.upgradetls.fail");

        // Only SSL completion events stop here; every other event continues unchanged to the next
        // handler.
        if (!(event instanceof SslCompletionEvent)) {
            logger.debug("Event type:{} is not a SSL event, passing it along; channelID={}", event, channelHandlerContext.channel().id());
            channelHandlerContext.fireUserEventTriggered(event);
        } else {
            // Reference comparison works because SUCCESS is a shared singleton; failed handshakes
            // arrive as separate event instances carrying a cause.
            if (event == SslHandshakeCompletionEvent.SUCCESS) {
                sslSuccess.increment();

                // load up the certs, and save this information in the netty channel for later retrieval
                ChannelHandler sslHandler = channelHandlerContext.pipeline().get(sslConfiguration.getSslHandlerName());
                String err = "Unable to find the SslHandler to load peer certificates";
                // Throws IllegalStateException if nothing is registered under the configured name
                // or it is not an SslHandler.
                Preconditions.checkState((sslHandler instanceof SslHandler), err);
                Certificate[] certs = ((SslHandler) sslHandler).engine().getSession().getPeerCertificates();

                // This tests the array's runtime type, so a chain returned as a plain
                // Certificate[] is rejected even if every element is an X509Certificate.
                if (!(certs instanceof X509Certificate[])) {
                    throw new UnsupportedOperationException("Certificates passed during SSL session are not X509");
                }
                AgentIdentity agentIdentity = new AgentIdentity((X509Certificate[]) certs);
                channelHandlerContext.channel().attr(AttributeKeys.AGENT_IDENTITY).set(agentIdentity);
                // Set before notifyAgentAuth, so any exception raised during or after notification
                // is logged at warn.
                isHandshakeCompleted = true;
                metricsRegistry.distributionSummary("dscomms.agentPubKeyLen").record(agentIdentity.getRSAPublicKeyLength());
                this.notifyAgentAuth(channelHandlerContext, agentIdentity);

            } else if (this.isFailedSSLCompletion(event)) {
                Throwable sslFailureReason = ((SslCompletionEvent) event).cause();
                if (sslFailureReason instanceof SSLProtocolException
                        && UNEXPECTED_CLIENT_HELLO_MESSAGE.equals(sslFailureReason.getMessage())) {
                    logger.warn("Agent authentication failed due to unexpected client_hello", sslFailureReason);
                    metricsRegistry.counter("dscomms.tls.unexpectedClientHelloCount").increment();
                }

                sslFailure.increment();
                this.close(channelHandlerContext, channelHandlerContext.channel().newPromise());
            }
        }
    }

    @Override
    public void close(ChannelHandlerContext channelHandlerContext, ChannelPromise channelPromise) {
        // ctx.close() travels from this handler toward the pipeline head, so it does not re-enter
        // this method. The caller's promise is completed by the listener instead of being handed
        // to Netty.
        ChannelFuture future = channelHandlerContext.close();
        future.addListener((closeFuture) -> {
            this.recordConnDuration();
            Throwable cause = closeFuture.cause();
            // The promise is completed only after the duration has been recorded, with the close
            // failure as its cause if there was one.
            this.setChannelPromise(channelPromise, cause);

            if (cause != null) {
                logger.warn("Failed to close channel; channelID={}", channelHandlerContext.channel().id(), cause);
                return;
            } else {
                logger.trace("Closed channel; channelID={}", channelHandlerContext.channel().id());
            }

        });
    }

    /**
     * Called on successful handshake after the identity has been stored on the channel; anything
     * it throws propagates out of userEventTriggered.
     */
    protected abstract void notifyAgentAuth(ChannelHandlerContext ctx, AgentIdentity agentIdentity) throws Exception;

    /**
     * No timer sample is recorded when the creation attribute is absent. The start value is
     * subtracted from System.currentTimeMillis(), for example created at 1000 and closed at 1750
     * gives 750 ms.
     */
    protected void recordConnDuration() {
        Long start = this.channelHandlerContext.channel().attr(AttributeKeys.CONNECTION_CREATED_AT).get();
        if (start != null) {
            this.metricsRegistry.timer("dscomms.nio.ACT.duration").record(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * True only for an SSL completion event that is not a close notification, whose cause is not
     * ClosedChannelException, and is not the handler-removed SSLHandshakeException. For example,
     * an SSLHandshakeException with any other message counts as a failure.
     */
    private boolean isFailedSSLCompletion(Object event) {
        if (event instanceof SslCompletionEvent) {
            SslCompletionEvent sslCompletionEvent = (SslCompletionEvent) event;
            boolean notCloseCompletionEvent = !(event instanceof SslCloseCompletionEvent);
            boolean notChannelClosureEvent = !(sslCompletionEvent.cause() instanceof ClosedChannelException);
            boolean notHandlerRemovedEvent = !(sslCompletionEvent.cause() instanceof SSLHandshakeException) || !"SslHandler removed before handshake completed".equals(sslCompletionEvent.cause().getMessage());

            if (notCloseCompletionEvent && notChannelClosureEvent && notHandlerRemovedEvent) {
                return true;
            }
        }

        return false;
    }

    private void fireExIfNotLastInPipeline(ChannelHandlerContext channelHandlerContext, Throwable t) {
        // this bool prevents firing multiple exs
        // this prevents a duplicate exceptionCaught from firing, if a downstream caught an ex and called fireExCaught
        // as, when control returns here this remains last in the pipeline, and it will get a repeat ex
        if (!this.firedException && channelHandlerContext.pipeline().last() != this) {
            channelHandlerContext.fireExceptionCaught(t);
            this.firedException = true;
        }
    }

    /**
     * A null promise is tolerated. A promise that is already complete makes setSuccess and
     * setFailure throw IllegalStateException inside the close listener.
     */
    private void setChannelPromise(ChannelPromise channelPromise, Throwable cause) {
        if (channelPromise == null) {
            return;
        }

        if (cause != null) {
            channelPromise.setFailure(cause).addListener((f) -> logger.trace("Set channelPromise failure; isSuccess={}", f.isSuccess()));
        } else {
            channelPromise.setSuccess().addListener((f) -> logger.trace("Set channelPromise success; isSuccess={}", f.isSuccess()));
        }

    }
}
