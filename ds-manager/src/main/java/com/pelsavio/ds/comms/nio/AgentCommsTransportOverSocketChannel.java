/*
 * Bridges a blocking request/response API onto one Netty channel, so a caller thread can send an
 * HTTP request to an agent and wait for the single reply. A sender method records the request URL
 * and converts the request to Netty form. It then installs a fresh CompletableFuture in
 * responseFuture, writes and flushes, waits up to writeTimeoutMs for the write, and waits up to
 * syncTimeoutMs in blockRead for the future. On the event loop, channelRead, exceptionCaught and
 * channelInactive complete or fail that future, while channelRead also stores the agent's version
 * and platform as channel attributes. A graceful disconnect may first push the CA certificate
 * through the same path with the disconnect timeouts before closing.
 */
package com.pelsavio.ds.comms.nio;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Tag;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.certs.CertificateAuthority;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.AgentVersion;
import com.pelsavio.ds.comms.DsmCommsFeatureFlags;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.comms.NoAgentVersionException;
import com.pelsavio.ds.comms.X509CertificateRetrievalFailureException;
import com.pelsavio.ds.comms.X509CredentialRetrievalFailureException;
import com.pelsavio.ds.comms.config.IConfigProvider;
import com.pelsavio.ds.comms.http.legacy.HttpMessageConverter;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.HttpRequestParserUtil;
import com.pelsavio.ds.comms.http.legacy.HttpResponse;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.comms.ssl.CryptoUtil;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCounted;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty-based implementation of IAgentCommsTransport that uses socket channels. Optimized for the synchronous
 * nature of the Agent communications protocol.
 *
 * There's supposed to be one object instance per channel in a ChannelInitializer.
 */
// The handlerAdded(), channelRead(), exceptionCaught(), channelInactive() and write() methods
// must be accessed in the same thread as they're maintaining some state that doesn't allow
// for synchronization.
public class AgentCommsTransportOverSocketChannel extends ChannelDuplexHandler implements IAgentCommsTransport {
  private static final Logger logger = LoggerFactory.getLogger(AgentCommsTransportOverSocketChannel.class);

  @VisibleForTesting
  protected static final String CHANNEL_HANDLER_NAME = "actOverSC";

  //Default fall back disconnect timeout is 15 seconds
  private static final int DISCONNECT_TIMEOUT_MS_FALLBACK = 15000;

  /*
   * Response future. Set in "write" method and cleared after "blockRead" method returns.
   */
  private final AtomicReference<CompletableFuture<ChannelWriteResult>> responseFuture = new AtomicReference<>();
  private final AgentCommsFacadeMetricsRegistry metricsRegistry;
  private final CertificateAuthority certificateAuthority;
  /**
   * Lowest agent version that is sent the CA cert on a graceful disconnect; if this or
   * certificateAuthority is null, handleSendCACert never sends it.
   */
  private final AgentVersion minimumAgentVersionToSendCACert;
  /* This is lazily set when add Netty handler. */
  private ChannelHandlerContext channelHandlerContext;
  /*
   * Time when ACT object was created, which is essentially the ChannelHandler object,
   * which is essentially the time the TCP connection was established.
   */
  private final long actCreationTime;
  /**
   * Wall-clock start of the current write(HttpRequest); subtracted from writeEndTime to record the
   * write success duration.
   */
  private volatile long writeStartTime;
  /* Used to calculate writeToRead time. */
  private volatile long writeEndTime;
  /**
   * URL of the latest request sent through either sender method; channelRead compares it to spot
   * credential and security-profile replies, and timeWriteToRead derives a tag from it. It is not
   * cleared after the reply, so it keeps the last URL.
   */
  private String inflightRequestUri;
  /**
   * Records if the DS agent's Credential request is successful. This is used to decide if the CA cert
   * must be pushed immediately or not.
   */
  private boolean agentCredentialRequestSuccessful = false;
  /**
   * Event type of the request in flight as reported by HttpRequestParserUtil, or null;
   * timeWriteToRead uses it as a tag once and then clears it, and exceptionCaught logs it.
   */
  private String evtRetrievalType = null;
  /**
   * Both timeouts are mutable because resetTimeouts overwrites them with the disconnect timeout
   * before the CA cert push.
   */
  private int syncTimeoutMs;
  private int writeTimeoutMs;
  /**
   * Source of the disconnect timeout when the config feature flag is on; it is only dereferenced
   * on that path.
   */
  private final IConfigProvider configProvider;

  /**
   * @param syncTimeoutMs Timeout for each synchronous command that waits for response (only 1 at a time is handled).
   * @param writeTimeoutMs Timeout when writing.
   */
  protected AgentCommsTransportOverSocketChannel(int syncTimeoutMs, AgentCommsFacadeMetricsRegistry metricsRegistry, int writeTimeoutMs,
                                                 CertificateAuthority certificateAuthority,
                                                 AgentVersion minimumAgentVersionToSendCACert,
                                                 IConfigProvider configProvider) {
    // Both timeouts are used as wait limits in milliseconds, so zero or negative values are
    // rejected with IllegalArgumentException; the certificate settings and config provider may be
    // null.
    Preconditions.checkArgument(syncTimeoutMs > 0);
    Preconditions.checkArgument(metricsRegistry != null);
    Preconditions.checkArgument(writeTimeoutMs > 0);

    this.syncTimeoutMs = syncTimeoutMs;
    this.metricsRegistry = metricsRegistry;
    // One handler is built per channel, so the construction time serves as the connection start;
    // close() records the lifetime measured from it.
    this.actCreationTime = System.currentTimeMillis();
    this.writeTimeoutMs = writeTimeoutMs;
    this.certificateAuthority = certificateAuthority;
    this.minimumAgentVersionToSendCACert = minimumAgentVersionToSendCACert;
    this.configProvider = configProvider;
  }

  @Override
  public void handlerAdded(ChannelHandlerContext channelHandlerContext) {
    // The context is kept for all later channel access; methods that check it with
    // Preconditions.checkState throw IllegalStateException if called before this runs.
    this.channelHandlerContext = channelHandlerContext;
  }

  @Override
  public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) {
    // Only aggregated full responses are handled; anything else is released so pooled buffers are
    // returned, and the waiting request is failed.
    if (!(msg instanceof FullHttpResponse)) {
      logger.warn("Unexpected message, discarding; type={}", msg.getClass().getSimpleName());
      if (msg instanceof ReferenceCounted) {
        ((ReferenceCounted) msg).release();
      }
      setPromiseFailure(new UnsupportedOperationException("Received unexpected message type="
        + msg.getClass().getSimpleName()));
      return;
    }
    // writeEndTime is zeroed at the start of each write and set only after the write promise
    // completes, so a reply arriving before the caller records the end time finds 0; that case is
    // counted instead of timing a meaningless interval.
    if (writeEndTime == 0) { // writeEndTime will be 0 in case there is a race between write and read
      metricsRegistry.counter("dscomms.nio.ACT.writeToReadRaceCondition").increment();
    } else {
      timeWriteToRead();
    }

    FullHttpResponse nettyHttpResponse = (FullHttpResponse) msg;

    // Runs before the request-specific checks so the agent's version and platform are on the
    // channel when handleSendCACert later reads them.
    storeAgentInfoInChannel(nettyHttpResponse);

    // A 200 reply to the credential request marks an activation, one of the triggers for pushing
    // the CA cert on disconnect.
    if ("/SetAgentCredentials".equals(this.inflightRequestUri)
        && isOk(nettyHttpResponse)) {
      metricsRegistry.counter("dscomms.agentCredentialsSent").increment();
      this.agentCredentialRequestSuccessful = true;
    }

    if ("/SetSecurityProfile".equals(this.inflightRequestUri)
        && isOk(nettyHttpResponse)) {
      metricsRegistry.counter("dscomms.secProfileSent").increment();
    }

    // convert the Netty response to the 3B format and then store it in
    // the promise so that blockRead() can read it.
    try {
      // Status line, headers and body are copied into the legacy response types so blockRead can
      // hand them out after the Netty message is released.
      String version = nettyHttpResponse.protocolVersion().text();
      int responseCode = nettyHttpResponse.status().code();
      String responseString = nettyHttpResponse.status().reasonPhrase();
      HttpResponse legacyHttpResponse = new HttpResponse(version, responseCode, responseString);

      // Header part
      for (Map.Entry<String, String> header : nettyHttpResponse.headers()) {
        legacyHttpResponse.setParameter(header.getKey(), header.getValue());
      }

      // Content part
      byte[] httpContent = new byte[nettyHttpResponse.content().readableBytes()];
      nettyHttpResponse.content().readBytes(httpContent);

      setPromiseSuccess(new ChannelWriteResult(legacyHttpResponse, httpContent));
    } finally {
      // Released even if completing the promise throws, for example when setPromiseSuccess's
      // checkState finds the future already completed.
      nettyHttpResponse.release();
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable t) {
    // Oversized frames are logged with the request context; every exception, including this one,
    // then fails the waiting request.
    if(t instanceof TooLongFrameException) {
      logger.warn("TooLongFrameException request; uri={}, eventType={}",
              inflightRequestUri, evtRetrievalType);
    }
    setPromiseFailure(t);
  }

  @Override
  public void channelInactive(ChannelHandlerContext channelHandlerContext) throws Exception {
    // A closed connection fails any pending wait at once instead of leaving blockRead to run until
    // syncTimeoutMs.
    setPromiseFailure(new IOException("Channel Inactive"));
  }

  @Override
  public String getCanonicalHostName() {
    // Pattern shared by the four address getters: require a context, then require a SocketChannel
    // so remoteAddress() yields an InetSocketAddress.
    Preconditions.checkState(channelHandlerContext != null);

    if (!(channelHandlerContext.channel() instanceof SocketChannel)) {
      throw new UnsupportedOperationException("Not a socket channel");
    }

    SocketChannel channel = (SocketChannel) channelHandlerContext.channel();
    // The canonical name can need a reverse DNS lookup, unlike getHostAddress, which returns the
    // literal text form.
    return channel.remoteAddress().getAddress().getCanonicalHostName();
  }

  @Override
  public String getHostAddress() {
    Preconditions.checkState(channelHandlerContext != null);

    if (!(channelHandlerContext.channel() instanceof SocketChannel)) {
      throw new UnsupportedOperationException("Not a socket channel");
    }

    SocketChannel channel = (SocketChannel) channelHandlerContext.channel();
    return channel.remoteAddress().getAddress().getHostAddress();
  }

  @Override
  public byte[] getIPAddress() {
    Preconditions.checkState(channelHandlerContext != null);

    if (!(channelHandlerContext.channel() instanceof SocketChannel)) {
      throw new UnsupportedOperationException("Not a socket channel");
    }

    SocketChannel channel = (SocketChannel) channelHandlerContext.channel();
    // Raw address bytes in network order: 4 for IPv4, 16 for IPv6.
    return channel.remoteAddress().getAddress().getAddress();
  }

  @Override
  public String getHostName() {
    Preconditions.checkState(channelHandlerContext != null);

    if (!(channelHandlerContext.channel() instanceof SocketChannel)) {
      throw new UnsupportedOperationException("Not a socket channel");
    }

    SocketChannel channel = (SocketChannel) channelHandlerContext.channel();
    // InetSocketAddress.getHostName may do a reverse lookup when the address was created without a
    // name.
    return channel.remoteAddress().getHostName();
  }

  @Override
  public AgentIdentity getAgentIdentity() throws NoAgentIdentityException {
    // Reads the identity stored in channel attributes, which write() updates for a
    // SetAgentCredentials request; unlike the address getters it does not check the context first.
    return ChannelUtilities.getAgentIdentity(this.channelHandlerContext.channel());
  }

  @Override
  public void connect() throws ProtocolException {
    // The channel is already connected when this handler is in its pipeline, so connect only logs.
    logger.debug("Connected; channelId={}, pipeline={}", channelHandlerContext.channel().id(),
                 channelHandlerContext.pipeline());
  }

  @Override
  public void disconnect(boolean isForceClose) {
    // A forced close marks the channel with FORCE_CLOSE and skips the CA cert push, closing at
    // once.
    if (isForceClose) {
      channelHandlerContext.channel().attr(AttributeKeys.FORCE_CLOSE).set(true);
      close();
      metricsRegistry.counter("dscomms.nio.ACT.forceClose").increment();
    } else {
      // Timeouts are replaced with the disconnect timeout first, so the CA cert request sent next
      // uses it for both the write and the reply wait.
      resetTimeouts();
      logger.debug("The setting disconnect timeout is {}", writeTimeoutMs);
      handleSendCACert();
      close();
    }
  }

  /**
   * Checks all the conditions necessary to send the CA cert and then sends it if necessary.
   */
  private void handleSendCACert() {
    logger.trace("Checking if CA cert needs to be sent to agent; channelId={}",
                 channelHandlerContext.channel().id());

    // All four conditions must hold: CA settings configured, channel still open, agent version
    // known from an earlier reply, and checkSendCACert agreeing. Because of short-circuit
    // evaluation, checkSendCACert and its lookups run only when the first three pass.
    final boolean isCASettingsNotNull = this.certificateAuthority != null &&
                                        this.minimumAgentVersionToSendCACert != null;
    final boolean isChannelActive = channelHandlerContext.channel().isActive();
    final boolean isAgentVersionAttributeSet = channelHandlerContext.channel()
      .hasAttr(AttributeKeys.AGENT_VERSION);

    if (isCASettingsNotNull && isChannelActive && isAgentVersionAttributeSet && checkSendCACert()) {
      // We get to this point if this is rollover or if this is the first agent-credential
      // request or if the agent was upgraded. So send the CA cert.
      sendCACert();
      metricsRegistry.counter("dscomms.caCert.sent").increment();
    } else {
      metricsRegistry.counter("dscomms.caCert.notSent").increment();
    }
  }

  @Override
  public boolean isConnected() {
    Preconditions.checkState(channelHandlerContext != null);
    return channelHandlerContext.channel().isActive();
  }

  @Override
  public synchronized HttpResponse sendHttpRequest(HttpRequest httpRequest) throws ProtocolException {
    this.inflightRequestUri = httpRequest.getUrl();
    ChannelWriteResult result = write(httpRequest);

    HttpResponse response = result.getHttpResponse();
    // The body is decoded as UTF-8 text; the binary sender copies raw bytes instead.
    response.setContent(new String(result.getHttpContent(), StandardCharsets.UTF_8));
    return response;
  }

  @Override
  public synchronized HttpResponse sendHttpGetRequestBinaryResponse(HttpRequest httpRequest, OutputStream outstream)
                                                       throws ProtocolException {
    this.inflightRequestUri = httpRequest.getUrl();
    ChannelWriteResult result = write(httpRequest);

    try {
      // The whole body is already in memory, so this only streams it into the caller's stream; an
      // IOException from that stream becomes a ProtocolException.
      ByteStreams.copy(new ByteArrayInputStream(result.getHttpContent()), outstream);
      return result.getHttpResponse();
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  @VisibleForTesting
  protected ChannelHandlerContext getChannelHandlerContextForTest() {
    return this.channelHandlerContext;
  }

  /**
   * Write the object, block reads until read happens or timeout.
   */
  private ChannelWriteResult write(HttpRequest httpRequest) throws ProtocolException {
    // Any ProtocolException from here through blockRead closes the channel before it is rethrown,
    // so the caller sees the failure and the connection is dropped.
    try {
      logger.debug("Writing request to channel; channelId={}", channelHandlerContext.channel().id());

      // Timing fields are reset per request; setting writeEndTime to 0 lets channelRead detect a
      // reply that arrives before the end time is set.
      writeStartTime = System.currentTimeMillis();
      writeEndTime = 0;
      evtRetrievalType = HttpRequestParserUtil.getEventType(httpRequest);

      DefaultFullHttpRequest nettyRequest = HttpMessageConverter.
                                            convertDranoTixRequestToNetty(httpRequest);

      // The credential request carries a PEM chain, which is parsed and stored as the channel's
      // AgentIdentity so getAgentIdentity and checkSendCACert see it. A parse failure is only
      // logged, and the request is still sent.
      if (nettyRequest.uri().equals("/SetAgentCredentials")) {
        try {
          List<X509Certificate> agentCert = CryptoUtil.
            getCertificateChainFromPEMChain(nettyRequest.content().toString(StandardCharsets.UTF_8));
          // An empty chain leaves any earlier identity attribute untouched.
          if (!agentCert.isEmpty()) {
            AgentIdentity agentIdentity = new AgentIdentity(agentCert.toArray(new X509Certificate[0]));
            channelHandlerContext.channel().attr(AttributeKeys.AGENT_IDENTITY).set(agentIdentity);
          }
        } catch (CertificateException | IOException e) {
          logger.warn("Failed to update agent identity in channel attributes; channelId={}",
            channelHandlerContext.channel().id());
        }
      }

      ChannelPromise channelWritePromise = write(channelHandlerContext, nettyRequest);
      // write(ctx, req) has already waited up to writeTimeoutMs and throws on timeout, so this
      // branch normally sees a completed promise; it checks cancellation first, then a failure
      // cause, then success.
      if (channelWritePromise.isDone()) {
        // TODO: This looks a bit odd, maybe a simpler way to do this?
        writeEndTime = System.currentTimeMillis();
        metricsRegistry.timer("dscomms.nio.ACT.write.sucessDuration").record(writeEndTime-writeStartTime, TimeUnit.MILLISECONDS);
        if (channelWritePromise.isCancelled()) {
          throw new ProtocolException(new CancellationException("Channel write was cancelled"));
        }
        if (channelWritePromise.cause() != null) {
          throw new ProtocolException(channelWritePromise.cause());
        }
        if (channelWritePromise.isSuccess()) {
          return blockRead();
        }

        throw new ProtocolException(new IOException("Unknown error when writing"));
      }

      // Reached only if the promise was still not done when write(ctx, req) returned.
      throw new ProtocolException(new TimeoutException("Channel write timed out"));
    } catch (ProtocolException e) {
      // Force close and free up NIO resources
      logger.debug("Failed to get agent response, closing channel; channelId={}", channelHandlerContext.channel().id(), e);
      metricsRegistry.counter("dscomms.nio.ACT.write.fail").increment();
      close();
      throw e;
    }
  }

  private ChannelWriteResult blockRead() throws ProtocolException {
    long start = System.currentTimeMillis();
    // The future was installed by write(ctx, req) before the request was flushed, so a reply that
    // completes it early is not lost and get() then returns at once.
    final CompletableFuture<ChannelWriteResult> writeResultPromise = responseFuture.get();
    try {
      Preconditions.checkState(writeResultPromise != null);

      logger.trace("Waiting for write result; channelId={}, promiseRef={}",
                    channelHandlerContext.channel().id(),
                    writeResultPromise);

      // Waits up to syncTimeoutMs; a TimeoutException falls to the generic catch below and becomes
      // a ProtocolException, which write then turns into a channel close.
      ChannelWriteResult writeResult = writeResultPromise.get(syncTimeoutMs, TimeUnit.MILLISECONDS);
      Preconditions.checkState(writeResult != null);

      logger.trace("Wait for write result completed; channelId={}, promiseRef={}",
                    channelHandlerContext.channel().id(),
                    writeResultPromise);
      metricsRegistry.timer("dscomms.nio.ACT.syncTime")
                      .record(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS);
      return writeResult;
    } catch (InterruptedException e) {
      logger.trace("Wait for write result interrupted");
      Thread.currentThread().interrupt();
      throw new ProtocolException(e);
    } catch (CompletionException | ExecutionException e) {
      logger.trace("Wait for write result failed; channelId={}", channelHandlerContext.channel().id());
      if (e.getCause() != null) {
        throw new ProtocolException(e.getCause());
      }
      throw new ProtocolException(e);
    } catch (Exception e) {
      logger.trace("Wait for write result failed; channelId={}", channelHandlerContext.channel().id());
      throw new ProtocolException(e);
    } finally {
      // Clears the slot only if it still holds this future, on success, timeout and failure alike,
      // so the next write(ctx, req) finds null and a late reply finds no waiter.
      final boolean isReset = responseFuture.compareAndSet(writeResultPromise, null);
      logger.trace("Reset response future; channelId={}, isReset={}",
                    channelHandlerContext.channel().id(), isReset);
    }
  }

  private void setPromiseSuccess(final ChannelWriteResult channelWriteResult) {
    // Set the value so blockRead()'s waiter is notified
    final CompletableFuture<ChannelWriteResult> currentPromise = responseFuture.get();
    if (currentPromise == null) {
      logger.warn("No promise to complete; channelId={}", channelHandlerContext.channel().id());
      metricsRegistry.counter("dscomms.nio.ACT.noPromiseData").increment();
      return;
    }

    final boolean isSet = currentPromise.complete(channelWriteResult);
    logger.trace("Set agent response in channel promise; channelId={}, promiseRef={}, isSet={}",
                 channelHandlerContext.channel().id(), currentPromise, isSet);
    // complete returns false if the future was already completed, for example failed by
    // exceptionCaught; checkState then throws IllegalStateException inside channelRead.
    Preconditions.checkState(isSet, "Failed to set agent response in promise (already completed)");
  }

  private void setPromiseFailure(final Throwable t) {
    final CompletableFuture<ChannelWriteResult> promiseToSet = responseFuture.get();
    // Failures with no waiter, such as the channel going inactive between requests, are only
    // counted and traced.
    if (promiseToSet == null) {
      logger.trace("No promise to complete; channelId={}", channelHandlerContext.channel().id());
      metricsRegistry.counter("dscomms.nio.ACT.noPromiseEx").increment();
      return;
    }

    final boolean isSet = promiseToSet.completeExceptionally(t);
    logger.trace("Set channel exception in promise; channelId={}, promiseRef={}, expection={}, isSet={}",
                  this.channelHandlerContext.channel().id(), promiseToSet, t.getClass().getSimpleName(), isSet);
    Preconditions.checkState(isSet, "Failed to set promise as it is already set as a success or failure");
  }

  private void close() {
    // Closes through the context and records the connection lifetime measured from construction;
    // forced disconnects, graceful ones and failed writes all end here.
    channelHandlerContext.close();
    recordMetricDuration("dscomms.socket.monoHeartbeatTime", this.actCreationTime);
  }

  private ChannelPromise write(ChannelHandlerContext channelHandlerContext, ReferenceCounted req)
                               throws ProtocolException {
    try {
      /*
       * Set the channel write promise first, so if write response is
       * received before the wait lock is acquired by read thread, it can
       * be received, otherwise it would never be received.
       */
      final CompletableFuture<ChannelWriteResult> currentPromise = responseFuture.get();
      // One request at a time: a leftover future means the previous exchange was not cleared, and
      // the resulting IllegalStateException is wrapped as a ProtocolException by the catch below.
      Preconditions.checkState(currentPromise == null, "Failed to set promise (already set)");

      final CompletableFuture<ChannelWriteResult> newPromise = new CompletableFuture<>();
      // The compare-and-set from null fails if another thread installed a future between the get
      // and the swap.
      final boolean isSet = responseFuture.compareAndSet(currentPromise, newPromise); // Swap with CAS
      logger.trace("Set promise in channel; channelId={}, promiseRef={}, isSet={}",
          this.channelHandlerContext.channel().id(), newPromise, isSet);
      Preconditions.checkState(isSet, "Failed to set promise (already set)");

      logger.trace("Writing request; channelId={}", this.channelHandlerContext.channel().id());
      final ChannelPromise channelWritePromise = channelHandlerContext.newPromise();
      // super.write skips this handler's own write override and passes the message to the next
      // outbound handler; the flush is needed or the request stays buffered.
      super.write(channelHandlerContext, req, channelWritePromise);
      super.flush(channelHandlerContext);
      // await returns false only if the write has not completed within writeTimeoutMs; a completed
      // but failed write returns true, and the caller inspects it.
      boolean isWriteSuccess = channelWritePromise.await(writeTimeoutMs, TimeUnit.MILLISECONDS);
      if (!isWriteSuccess) {
        metricsRegistry.counter("dscomms.nio.ACT.write.timeout").increment();
        // This TimeoutException is caught by the generic catch below and rethrown as
        // ProtocolException("Write failed").
        throw new TimeoutException("Write timed out");
      }
      return channelWritePromise;
    } catch (InterruptedException e) {
      // Interrupted while awaiting the write
      Thread.currentThread().interrupt();
      this.logger.trace("Interrupted while waiting for write to complete; channelId={}",
                        this.channelHandlerContext.channel().id());
      throw new ProtocolException(e);
    } catch (Exception e) {
      throw new ProtocolException("Write failed", e);
    }
  }

  /**
   * Store 3DA user-agent in channel (to be used for all communication with 3DA) and its platform
   * for any platform-specific actions.
   */
  private void storeAgentInfoInChannel(FullHttpResponse nettyHttpResponse) {
    // The User-Agent header is parsed into an AgentVersion only the first time, and later replies
    // don't overwrite it; a parse failure is logged and leaves the attribute unset.
    String agentUserAgent = nettyHttpResponse.headers().get(HttpHeaderNames.USER_AGENT);
    try {
      if (agentUserAgent != null && !channelHandlerContext.channel().hasAttr(AttributeKeys.AGENT_VERSION)) {
        channelHandlerContext.channel().attr(AttributeKeys.AGENT_VERSION).set(AgentVersion.of(agentUserAgent));
      } else if (agentUserAgent == null) {
        metricsRegistry.counter("dscomms.nio.ACT.noUserAgentHeader").increment();
      }
    } catch (Exception e) {
      logger.warn("Failed to parse Agent Version={}", agentUserAgent, e);
    }

    // Unlike the version, the platform is overwritten by every reply that carries the header.
    String agentPlatform = nettyHttpResponse.headers().get("Platform");
    if (agentPlatform != null) {
      channelHandlerContext.channel().attr(AttributeKeys.AGENT_PLATFORM).set(agentPlatform);
    }
  }

  /**
   * Returns true if the agent version supports receiving the CA cert and this is an activation,
   * an upgraded agent or a certificate rollover.
   */
  private boolean checkSendCACert() {
    logger.trace("Checking to see if CA cert should be sent; channelId={}",
                 channelHandlerContext.channel().id());

    try {
      // Throws NoAgentVersionException when the attribute is unset, which the catch below treats
      // as "don't send".
      AgentVersion agentVersion = ChannelUtilities.getAgentVersion(this.channelHandlerContext.channel());
      if (agentVersion.isGreaterOrEqualTo(this.minimumAgentVersionToSendCACert)) {
        SSLEngine sslEngine = getSslEngine(channelHandlerContext);

        AgentIdentity agentIdentity = ChannelUtilities.getAgentIdentity(channelHandlerContext.channel());
        // Upgrade case: isAgentTLSClient is false and the identity has a GUID. Rollover case:
        // isAgentTLSClient is true and isLocalPeerCertLatest is false. For example, a false
        // activation flag with true and false from those two calls gives a rollover, so this
        // returns true.
        final boolean isUpgradedAgent = !CACertUtilities.isAgentTLSClient(sslEngine) &&
                                        agentIdentity.getAgentGUID() != null;

        final boolean isCertRollover = CACertUtilities.isAgentTLSClient(sslEngine) &&
                                       !CACertUtilities.isLocalPeerCertLatest(this.certificateAuthority, sslEngine);

        // One trigger is enough; agentCredentialRequestSuccessful is set only by a 200 reply to
        // /SetAgentCredentials on this connection.
        if (this.agentCredentialRequestSuccessful || isUpgradedAgent || isCertRollover) {
          logger.trace("Will send CA cert to agent, isActivation={}, isUpgradedAgent={}, isCertRollover={}; channelId={}",
                        this.agentCredentialRequestSuccessful, isUpgradedAgent, isCertRollover,
                        channelHandlerContext.channel().id());
          return true;
        }
      }
    } catch (NoAgentVersionException | NoAgentIdentityException
             | X509CertificateRetrievalFailureException | X509CredentialRetrievalFailureException e) {
      // A missing version or identity and certificate lookup failures all end in "don't send"
      // after this warning.
      logger.warn("Failed to check if CA cert must be sent to agent; channelId={}",
                   channelHandlerContext.channel().id(), e);
    }
    logger.trace("Won't send CA cert to agent; channelId={}", channelHandlerContext.channel().id());
    return false;
  }

  private void sendCACert() {
    try {
      // Sent through sendHttpRequest on this same channel, so it takes the normal write and
      // blockRead path with the timeouts set by resetTimeouts.
      HttpRequest httpRequest =
        new HttpRequest("POST",
                        "/SetDSMCACert",
                        "HTTP/1.1");
      httpRequest.setContentType("binary/PEM");
      final X509Certificate caCert = this.certificateAuthority.getCACertificate();
      logger.debug("Sending CA cert subjectDN={}, sn={}; channelId={}",
                   caCert.getSubjectDN(), caCert.getSerialNumber(),
                   channelHandlerContext.channel().id());
      httpRequest.setContent(CryptoUtil.encodeX509CertificateToPEM(caCert));

      // If the send fails, write has already closed the channel before the ProtocolException
      // reaches the catch below.
      HttpResponse response = sendHttpRequest(httpRequest);
      // Any status other than 200 counts as an error; the reply body is ignored.
      if (response.getResponseCode() == 200) {
        metricsRegistry.counter("dscomms.caCert.sentSuccess").increment();
      } else {
        logger.warn("Sending CA cert failed, agent returned {}; channelId={}",
                     response.getResponseCode(), channelHandlerContext.channel().id());
        metricsRegistry.counter("dscomms.caCert.sentError").increment();
      }
    } catch (X509CertificateRetrievalFailureException | IOException e) {
      logger.warn("Failed to send CA cert; channelId={}", channelHandlerContext.channel().id(), e);
      metricsRegistry.counter("dscomms.caCert.errorRetrieval").increment();
    } catch (ProtocolException e) {
      logger.warn("Failed to send CA cert; channelId={}", channelHandlerContext.channel().id(), e);
      metricsRegistry.counter("dscomms.caCert.errorSending").increment();
    }
  }

  private int checkIntegerFeatureFlagValueT0(String featureFlag, int defaultValue) {
    try {
      // Returns the flag's integer value, or defaultValue if the flag client throws.
      int flag = FeatureFlagClient.instance().intVariation(featureFlag, 0, defaultValue);
      if (logger.isDebugEnabled()) {
        logger.debug("T0 feature flag={} value is {}", featureFlag, flag);
      }
      return flag;
    } catch (Exception e) {
      logger.warn("Couldn't read {} T0 feature flag", featureFlag, e);
      return defaultValue;
    }
  }

  private static SSLEngine getSslEngine(final ChannelHandlerContext ctx) {
    // Takes the SslHandler's engine from the pipeline; CACertUtilities reads the TLS session state
    // from it.
    return ctx.pipeline().get(SslHandler.class).engine();
  }

  private static boolean isOk(final FullHttpResponse nettyHttpResponse) {
    return nettyHttpResponse.status().equals(HttpResponseStatus.OK);
  }

  private void timeWriteToRead() {
    Id writeToReadId = metricsRegistry.createId("dscomms.nio.ACT.writeToRead");
    // Tag choice: an event request is tagged with evtRetType, which is then cleared; otherwise a
    // tag derived from the URI is used, and a per-URI counter is incremented too. With neither,
    // the timer stays untagged.
    if (evtRetrievalType != null) {
      writeToReadId = writeToReadId.withTag("evtRetType", evtRetrievalType);
      evtRetrievalType = null;
    } else {
      String uriTag = HttpRequestParserUtil.getUriTag(inflightRequestUri);
      if (uriTag != null) {
        Tag tag = Tag.of("reqUri", uriTag);
        writeToReadId = writeToReadId.withTag(tag);
        Id command = metricsRegistry.createId("dscomms.nio.ACTuri")
          .withTag(tag);
        metricsRegistry.counter(command).increment();
      }
    }
    // Measured from the end of the write rather than its start, so it covers the agent's
    // processing plus the transfer of the reply.
    metricsRegistry.timer(writeToReadId).record(System.currentTimeMillis() - writeEndTime, TimeUnit.MILLISECONDS);;
  }

  private void recordMetricDuration(String metricName, long startTime) {
    metricsRegistry.timer(metricName)
      .record(System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS);
  }

  private void resetTimeouts(){
    int timeout;
    // One feature flag picks the source of the timeout: the config provider's disconnectTimeoutMs
    // item or an integer feature flag, both falling back to 15000 ms.
    if(FeatureFlagClient.instance().boolVariation(DsmCommsFeatureFlags.AWS_APPCONFIG_ENABLED.getKey(), 0, false)){
      logger.debug("Using ConfigUtilities to get disconnectTimeoutMs");
      timeout = this.configProvider.getConfigItemAsInt("disconnectTimeoutMs",DISCONNECT_TIMEOUT_MS_FALLBACK);
    } else {
      timeout = checkIntegerFeatureFlagValueT0(DsmCommsFeatureFlags.ACT_DISCONNECT_TIMEOUT_MS.getKey(),
                                               DISCONNECT_TIMEOUT_MS_FALLBACK);
    }

    // Both limits take the same value; with 15000 the CA cert push may wait up to 15 s for the
    // write and another 15 s for the reply.
    this.syncTimeoutMs = timeout;
    this.writeTimeoutMs = timeout;
  }

  @Override
  public String getHeartbeatID(){
    // Returns the HEARTBEAT_ID attribute, or null if it was never set on this channel.
    return channelHandlerContext.channel().attr(AttributeKeys.HEARTBEAT_ID).get();
  }
}
