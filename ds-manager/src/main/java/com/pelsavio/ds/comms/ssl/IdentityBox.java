/*
 * Captures the peer's identity when a TLS handshake completes. handshakeCompleted turns the peer
 * certificate chain into an AgentIdentity, stores it under lock and completes the future. On
 * failure it increments a failure counter and completes the future exceptionally with
 * NoAgentIdentityException. Callers either poll get or wait on getFuture.
 */
package com.pelsavio.ds.comms.ssl;

import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.comms.AgentIdentity;

import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IdentityBox implements HandshakeCompletedListener {

  public IdentityBox(Registry metricsRegistry) {
    this.metricsRegistry = metricsRegistry;
    this.agentIdentityFailMetric = metricsRegistry.createId("dscomms.agentIdentity.fail");
  }

  /**
   * Returns null until a handshake has produced an identity; a later successful handshake replaces
   * the value.
   */
  public AgentIdentity get() {
    synchronized (lock) {
      return identity;
    }
  }

  /**
   * A CompletableFuture completes once, so a later handshake may change get() but never this
   * future's first outcome.
   */
  public Future<AgentIdentity> getFuture() {
    return future;
  }

  @Override
  public void handshakeCompleted(HandshakeCompletedEvent event) {
    String errMsg;

    synchronized (lock) {
      logger.trace("Setting TLS identity");

      try {
        final X509Certificate[] chain = (X509Certificate[]) event
            .getPeerCertificates();

        // An empty chain throws IllegalStateException, which the generic catch below reports as an
        // unknown-reason failure with that exception as cause.
        if (chain == null || chain.length <= 0 || !(event.getPeerCertificates() instanceof X509Certificate[])) {
          errMsg = "Failed to set TLS identity because certificate chain is either null or empty or not X509Certificate";
          throw new IllegalStateException(errMsg);
        }

        identity = new AgentIdentity(chain);
        future.complete(identity);

        logger.trace("Set TLS identity");
      } catch (SSLPeerUnverifiedException ex) {
        // Picks the message by whether the socket required or requested client auth; both cases
        // count as a failure.
        boolean isClientAuth = event.getSocket().getNeedClientAuth() || event.getSocket().getWantClientAuth();
        errMsg = (isClientAuth ?
                "Failed to get identity even though client authentication was either required or requested" :
                "No identity available because client authentication was neither required nor requested");

        metricsRegistry.counter(agentIdentityFailMetric).increment();
        future.completeExceptionally(new NoAgentIdentityException(errMsg, ex));
      } catch (Exception ex) {
        errMsg = "Failed to get identity for an unknown reason";
        metricsRegistry.counter(agentIdentityFailMetric).increment();
        future.completeExceptionally(new NoAgentIdentityException(errMsg, ex));
      }
    }
  }

  private static final Logger logger = LoggerFactory
      .getLogger(IdentityBox.class);

  private final Object lock = new Object();
  private final CompletableFuture<AgentIdentity> future = new CompletableFuture<>();
  private final Registry metricsRegistry;
  private final Id agentIdentityFailMetric;

  private AgentIdentity identity = null; // null means no identity
}
