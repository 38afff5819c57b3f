/*
 * Netty duplex handler that turns the outcome of an agent connection's TLS handshake into either
 * an authenticated transport or a closed channel. On a successful handshake it builds an
 * AgentIdentity from the peer's X509 chain, stores it on the channel, records the key length,
 * appends an AgentCommsTransportOverSocketChannel named "actOverSC" and notifies the auth
 * listener. A failed handshake or any caught exception goes through close. close either swaps
 * "actOverSC" for an AgentHttpClientHandler that runs the configured steps, leaving the channel
 * open, or closes the channel, records its lifetime and completes the given promise. The context
 * saved in handlerAdded is read by close, isDisconnectNio and recordConnDuration, so handlerAdded
 * must run before any of them.
 */
package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Counter;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.AgentVersion;
import com.pelsavio.ds.comms.GenericCommsCache;
import com.pelsavio.ds.comms.IAgentAuthenticatedListener;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.comms.IAgentMetricsConsumer;
import com.pelsavio.ds.comms.ITenantIdCallback;
import com.pelsavio.ds.comms.SSLConfiguration;
import com.pelsavio.ds.comms.config.IConfigProvider;
import com.pelsavio.ds.comms.nio.steps.AgentMetricsStep;
import com.pelsavio.ds.comms.nio.steps.IStep;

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

import java.nio.channels.ClosedChannelException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACTChannelHandler extends ChannelDuplexHandler {
    protected static final String CHANNEL_HANDLER_NAME = "actChannelHandler";

    private static final Logger logger = LoggerFactory.getLogger(ACTChannelHandler.class);
    /**
     * Compared by exact equality with an SSLProtocolException message, only to count and log this
     * kind of handshake failure.
     */
    private static final String UNEXPECTED_CLIENT_HELLO_MESSAGE = "Unexpected handshake message: client_hello";
    /**
     * Matched exactly against an SSLHandshakeException message so that completion events raised
     * after the SslHandler has left the pipeline are not treated as failures.
     */
    private static final String SSL_HANDLER_REMOVED_MESSAGE = "SslHandler removed before handshake completed";

    /**
     * Guards fireExIfNotLastInPipeline so that at most one exception per handler instance is
     * passed down the pipeline.
     */
    private boolean firedException = false;
    /**
     * Set only on a successful handshake; it changes only the log level used in exceptionCaught.
     */
    private boolean isHandshakeCompleted = false;
    /**
     * Null until a handshake succeeds; read only by the debug log in close.
     */
    private String tenantGuid = null;
    /**
     * Saved in handlerAdded and used instead of the per-call context by isDisconnectNio,
     * recordConnDuration and the log in close.
     */
    private ChannelHandlerContext channelHandlerContext;

    private final SSLConfiguration sslConfiguration;
    private final AgentCommsFacadeMetricsRegistry metricsRegistry;
    private final IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener;
    private final int socketTimeoutMs;
    private final int writeTimeoutMs;
    private final GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlag;
    private final IAgentMetricsConsumer consumer;
    private final CertificateAuthority certificateAuthority;
    private final AgentVersion minimumAgentVersionForCACert;
    private final ITenantIdCallback tenantIdCallback;
    /**
     * Mutable list shared with any AgentHttpClientHandler created in close; close may append to
     * it.
     */
    private List<IStep> steps = null;
    private final IConfigProvider configProvider;
    private final boolean isTrace;

    protected ACTChannelHandler(IAgentAuthenticatedListener<IAgentCommsTransport> agentAuthListener,
                                int socketTimeoutMs, SSLConfiguration sslConfiguration,
                                AgentCommsFacadeMetricsRegistry metricsRegistry, GenericCommsCache<AgentIdentity, Boolean> agentMetricsFeatureFlag,
                                IAgentMetricsConsumer consumer, int writeTimeoutMs,
                                CertificateAuthority certificateAuthority, AgentVersion minimumAgentVersionForCACert,
                                ITenantIdCallback tenantIdCallback, IConfigProvider configProvider, boolean isTrace, IStep... steps) {
        this.sslConfiguration = sslConfiguration;
        this.metricsRegistry = metricsRegistry;
        this.agentAuthListener = agentAuthListener;
        this.socketTimeoutMs = socketTimeoutMs;
        this.agentMetricsFeatureFlag = agentMetricsFeatureFlag;
        this.consumer = consumer;
        this.writeTimeoutMs = writeTimeoutMs;
        this.certificateAuthority = certificateAuthority;
        this.minimumAgentVersionForCACert = minimumAgentVersionForCACert;
        this.tenantIdCallback = tenantIdCallback;
        this.configProvider = configProvider;
        this.isTrace = isTrace;
        // An explicit null array gives an empty list; otherwise the array is copied, so appends in
        // close never touch the caller's array.
        if (steps != null) {
            this.steps = Arrays.stream(steps).collect(Collectors.toList());
        } else {
            this.steps = new ArrayList<>();
        }
    }

    @Override
    public void channelInactive(final ChannelHandlerContext channelHandlerContext) throws Exception {
        metricsRegistry.counter("dscomms.socket.close").increment();
        logger.trace("Handling channelInactive, channelID={}", channelHandlerContext.channel().id());
        // Counted separately from dscomms.socket.close above, although both are incremented on
        // every inactive event.
        metricsRegistry.counter("dscomms.nio.ACT.channelInactiveCaught").increment();
        // Passed on so that later handlers also see the channel go inactive.
        channelHandlerContext.fireChannelInactive();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext channelHandlerContext) {
        this.channelHandlerContext = channelHandlerContext;
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext channelHandlerContext, final Throwable t) {
        metricsRegistry.counter("dscomms.nio.ACT.exCaught").increment();
        // Read timeouts bump a second counter on top of the general one.
        if (t instanceof ReadTimeoutException)
            metricsRegistry.counter("dscomms.nio.ACT.readTimeout").increment();

        // Exceptions after authentication are logged at warn and earlier ones at trace, because
        // isHandshakeCompleted is set just before the listener is notified.
        if (isHandshakeCompleted)
            logger.warn("Caught exception post-authentication; channelID={}", channelHandlerContext.channel().id(), t);
        else
            logger.trace("Caught exception pre-authentication; channelID={}", channelHandlerContext.channel().id(), t);

        // Only the first exception is forwarded, and only when this handler is not last; the
        // channel is then closed or handed over in either case.
        fireExIfNotLastInPipeline(channelHandlerContext, t);

        // A fresh promise is passed; it is completed only if close takes the actual-close path.
        close(channelHandlerContext, channelHandlerContext.channel().newPromise());
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext channelHandlerContext, final Object event)
            throws Exception {
        logger.debug("Handling event type:{}; channelID={}", event, channelHandlerContext.channel().id());
        // Both counters are looked up on every event, even those that use neither.
        final Counter sslSuccess = metricsRegistry.counter("dscomms.upgradetls.pass");
        final Counter sslFailure = metricsRegistry.counter("dscomms.upgradetls.fail");

        // Trigger authentication upon successful SSL handshake
        if (event == SslHandshakeCompletionEvent.SUCCESS) {
            sslSuccess.increment();
            final ChannelHandler sslHandler = channelHandlerContext.pipeline().get(sslConfiguration.getSslHandlerName());
            // Throws IllegalStateException if nothing is registered under the configured name or
            // it is not an SslHandler.
            Preconditions.checkState(sslHandler instanceof SslHandler,
                "Unable to find the SslHandler to load peer certificates");
            final Certificate[] certs = ((SslHandler) sslHandler).engine().getSession().getPeerCertificates();
            // This checks the runtime type of the array itself, not of each element.
            if (!(certs instanceof X509Certificate[]))
                throw new UnsupportedOperationException("Certificates passed during SSL session are not X509");

            final AgentIdentity agentIdentity = new AgentIdentity((X509Certificate[]) certs);
            tenantGuid = agentIdentity.getDSMFriendlyTenantGUID();
            // Stored on the channel so that handlers added later can read the authenticated
            // identity.
            channelHandlerContext.channel().attr(AttributeKeys.AGENT_IDENTITY).set(agentIdentity);
            // Set before notifyAgentAuth, so any exception thrown by the listener is logged at
            // warn.
            isHandshakeCompleted = true;

            // track agent public key length
            final int agentKeyLen = agentIdentity.getRSAPublicKeyLength();
            metricsRegistry.distributionSummary("dscomms.agentPubKeyLen").record(agentKeyLen);
            // A 1024-bit key logs the warning, while a 2048-bit key does not.
            if (agentKeyLen < 2048) // min key len needed for IoT
                logger.warn("Agent key length < 2048, agent cert must be updated for IoT; keyLen={}, agentIdentity={}", agentKeyLen, agentIdentity);
            // If this throws, Netty routes the exception to this handler's exceptionCaught, which
            // then closes the channel or hands it over.
            notifyAgentAuth(channelHandlerContext, agentIdentity);
        } else if (isFailedSSLCompletion(event)) {
            final Throwable sslFailureReason = ((SslCompletionEvent) event).cause();
            // Track agent authentication failures caused by an unexpected client_hello message
            if ((sslFailureReason instanceof SSLProtocolException) &&
                UNEXPECTED_CLIENT_HELLO_MESSAGE.equals(sslFailureReason.getMessage())) {
                logger.warn("Agent authentication failed due to unexpected client_hello", sslFailureReason);
                metricsRegistry.counter("dscomms.tls.unexpectedClientHelloCount").increment();
            }
            // Counts every failed handshake, including the client_hello ones counted above.
            sslFailure.increment();
            // Force close the channel after a failed handshake
            close(channelHandlerContext, channelHandlerContext.channel().newPromise());
        } else {
            // Reached by non-SSL events and by SSL completion events that isFailedSSLCompletion
            // rejects, such as close completion, ClosedChannelException or handler removal; these
            // are forwarded unchanged.
            logger.debug("Event type:{} is not a SSL event, passing it along; channelID={}", event, channelHandlerContext.channel().id());
            channelHandlerContext.fireUserEventTriggered(event);
        }
    }

    /**
     * Either hands the channel to an AgentHttpClientHandler or closes it; the promise is completed
     * only in the second case.
     */
    public void close(final ChannelHandlerContext channelHandlerContext, final ChannelPromise channelPromise) {
        // Each call appends another AgentMetricsStep when both are non-null, so from then on steps
        // is non-empty and passes that part of isDisconnectNio.
        if (agentMetricsFeatureFlag != null && consumer != null) {
            steps.add(new AgentMetricsStep(agentMetricsFeatureFlag, consumer, metricsRegistry, tenantIdCallback));
        }
        if (isDisconnectNio() && channelHandlerContext.pipeline().get("actOverSC") != null) {
            // This requires a handler named "actOverSC", which only notifyAgentAuth adds after a
            // successful handshake; without it the channel is closed below. On this path the
            // channel stays open and channelPromise is never completed.
            channelHandlerContext.pipeline().replace("actOverSC",
                    "agentHttpClientHandler",
                    new AgentHttpClientHandler(steps, metricsRegistry));
            return;
        }

        // Logs through the saved context, which is the same one Netty passes to this handler's
        // methods.
        logger.debug("Won't replace ACTOverSc with AgentHttpClientHandler, tenantGuid={},channelId={}",
                tenantGuid, this.channelHandlerContext.channel().id());
        final ChannelFuture future = channelHandlerContext.close();
        future.addListener(closeFuture -> {
            // The duration is recorded whether the close succeeded or failed.
            recordConnDuration();
            final Throwable cause = closeFuture.cause();
            // A close failure is passed on to the caller's promise as its failure cause.
            setChannelPromise(channelPromise, cause);
            if (cause != null)
                logger.warn("Failed to close channel; channelID={}", channelHandlerContext.channel().id(), cause);
            else
                logger.trace("Closed channel; channelID={}", channelHandlerContext.channel().id());
        });
    }

    /**
     * Adds the socket transport under the name close looks for, records the agent's host address
     * when it can, then notifies the listener; a listener failure is counted and rethrown.
     */
    protected void notifyAgentAuth(final ChannelHandlerContext channelHandlerContext,
                                   final AgentIdentity agentIdentity) throws Exception {
        // May be null if no heartbeat ID was ever set on the channel; it is passed to the listener
        // as is.
        final String heartbeatID = channelHandlerContext.channel().attr(AttributeKeys.HEARTBEAT_ID).get();
        final ChannelHandler act = new AgentCommsTransportOverSocketChannel(socketTimeoutMs,
            metricsRegistry, writeTimeoutMs, certificateAuthority, minimumAgentVersionForCACert, configProvider);
        // The name "actOverSC" is what close and isDisconnectNio rely on to find this transport
        // later.
        channelHandlerContext.pipeline().addLast("actOverSC", act);
        metricsRegistry.counter("dscomms.acceptthread.connhandler").increment();

        try {
            // The cast requires the transport to implement IAgentCommsTransport, or a
            // ClassCastException is thrown here.
            final String agentHostAddress = ((IAgentCommsTransport) act).getHostAddress();
            channelHandlerContext.channel().attr(AttributeKeys.AGENT_HOST_ADDRESS).set(agentHostAddress);
        } catch (UnsupportedOperationException ex) {
            // the channel is not a SocketChannel in unit tests; ignore
            logger.debug("Not SocketChannel when UT, skip it.");
        }

        try {
            // If this throws, the transport stays in the pipeline and the exception reaches
            // exceptionCaught through userEventTriggered.
            agentAuthListener.onAuthSuccess(heartbeatID, (IAgentCommsTransport) act, agentIdentity);
        } catch (Exception e) {
            metricsRegistry.counter("dscomms.acceptthread.connhandler.submit.fail").increment();
            throw e;
        }
        // Counted only when the listener returns normally.
        metricsRegistry.counter("dscomms.acceptthread.connhandler.submit.pass").increment();
        logger.debug("Invoked agent auth listener; heartbeatID={}, agentIdentity={}", heartbeatID, agentIdentity);
    }

    /**
     * Elapsed wall-clock time since CONNECTION_CREATED_AT; for example, created at 1000 and closed
     * at 4500 records 3500 ms. Nothing is recorded when the attribute is absent.
     */
    protected void recordConnDuration() {
        final Long start = channelHandlerContext.channel().attr(AttributeKeys.CONNECTION_CREATED_AT).get();
        if (start != null) {
            // isTrace only chooses which timer receives the duration.
            if (isTrace) {
                metricsRegistry.timer("dscomms.tracer.duration").record(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS);
            } else {
                metricsRegistry.timer("dscomms.nio.ACT.duration").record(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * True only for SSL completion events that mark a real handshake failure: not a close
     * completion, not caused by ClosedChannelException, and not the handler-removed
     * SSLHandshakeException.
     */
    private boolean isFailedSSLCompletion(final Object event) {
        if (event instanceof SslCompletionEvent) {
            final SslCompletionEvent sslCompletionEvent = (SslCompletionEvent) event;
            final boolean notCloseCompletionEvent = !(event instanceof SslCloseCompletionEvent);
            // this happens when closing an existing channel, SslHandler will fire SslCompletionEvent for the
            // outstanding handshake futures with the ClosedChannelException exception. This triggers logic that doesn't
            // need to be done during channels close. This event should be ignored.
            final boolean notChannelClosureEvent = !(sslCompletionEvent.cause() instanceof ClosedChannelException);
            // this can happen when asynchronous event is handled, and now the SSLHandler has already been removed
            // from pipeline since our replace code executes synchronously within the same event loop
            final boolean notHandlerRemovedEvent = !(sslCompletionEvent.cause() instanceof SSLHandshakeException) ||
                !SSL_HANDLER_REMOVED_MESSAGE.equals(sslCompletionEvent.cause().getMessage());
            // For example, a handshake event caused by ClosedChannelException makes
            // notChannelClosureEvent false, so the result is false and the event is forwarded
            // instead of closing.
            return notCloseCompletionEvent && notChannelClosureEvent && notHandlerRemovedEvent;
        }

        // Non-SSL events are never failures here.
        return false;
    }

    private void fireExIfNotLastInPipeline(final ChannelHandlerContext channelHandlerContext, final Throwable t) {
        // If exceptionCaught() gets invoked multiple times, ServerBootstrap can log a warning like this:
        // WARN io.netty.channel.DefaultChannelPipeline - An exceptionCaught() event was fired, and
        //      it reached at the tail of the pipeline.
        //      It usually means the last handler in the pipeline did not handle the exception.
        // Avoid that by chaining through only if it's not last
        if (!firedException && channelHandlerContext.pipeline().last() != this) {
            channelHandlerContext.fireExceptionCaught(t);
            // Set only after forwarding, so later exceptions on this handler are handled here and
            // not passed on.
            firedException = true;
        }
    }

    private void setChannelPromise(final ChannelPromise channelPromise, final Throwable cause) {
        // With a null promise the close outcome is not reported to anyone beyond the log.
        if (channelPromise == null)
            return;

        // Netty throws IllegalStateException if the promise was already completed; the listeners
        // only trace the result.
        if (cause != null)
            channelPromise.setFailure(cause).addListener(f ->
                logger.trace("Set channelPromise failure; isSuccess={}", f.isSuccess()));
        else
            channelPromise.setSuccess().addListener(f ->
                logger.trace("Set channelPromise success; isSuccess={}", f.isSuccess()));
    }

    /**
     * Decides whether close should hand the channel to an AgentHttpClientHandler rather than close
     * it.
     */
    private boolean isDisconnectNio() {
        // Only the presence of FORCE_CLOSE is checked, not its value, and it forces a real close.
        if(channelHandlerContext.channel().hasAttr(AttributeKeys.FORCE_CLOSE)){
            logger.debug("Force close the channel, channelId={}", channelHandlerContext.channel().id());
            return false;
        }
        // The last-handler check stops a second replacement once an AgentHttpClientHandler is
        // already at the tail.
        return !steps.isEmpty() && !(channelHandlerContext.pipeline().last() instanceof AgentHttpClientHandler);
    }

}
