/*
 * Turns an accepted plain socket into a TLS socket layered over it, runs the handshake, briefly
 * waits for the peer identity captured during the handshake, and passes the TLS socket and
 * identity to the subclass's onAuthSuccess. handle drives the flow: authenticate wraps the socket
 * and handshakes, then waitForAgentIdentity reads the identity future. A failure after the
 * handshake closes the TLS socket and is rethrown as ConnectionEstablishedListenerException.
 * Subclasses supply the credential cache, which yields the SSLContext and the FIPS flag. Handshake
 * time, handshake failures and identity timeouts are recorded in the metrics registry.
 */
package com.pelsavio.ds.comms.oio;

import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.IAgentAuthenticatedListener;
import com.pelsavio.ds.comms.ssl.IdentityBox;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;
import com.pelsavio.ds.comms.ssl.TlsCiphers;
import com.pelsavio.ds.comms.ssl.X509CredentialCache;
import com.pelsavio.ds.utils.log.MDC;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the given socket by wrapping in an SSLSocket, starting the TLS
 * handshake and invoking callbacks when auth succeeds
 */
public abstract class AbstractConnectionEstablishedListener
		implements IConnectionEstablishedListener, IAgentAuthenticatedListener<Socket>  {
	private static final Logger logger = LoggerFactory.getLogger(AbstractConnectionEstablishedListener.class);
	/**
	 * Upper bound on waiting for the identity future after startHandshake returns, because the
	 * handshake-completed listener that fills it may run on another thread.
	 */
	private static final int AGENT_IDENTITY_WAIT_TIME_MS = 200;
	/**
	 * Set as SO_TIMEOUT, so a peer that stalls mid-handshake makes the read fail after 2 s instead
	 * of blocking a worker. The timeout stays on the socket passed to onAuthSuccess.
	 */
	private static final int DEFAULT_SSL_HANDSHAKE_TIMEOUT = 2000;// 2s


	protected final Registry metricsRegistry;

	private final Id tlsMetric;
	private final Id tlsFailMetric;
	private final Id connHandlerAgentIdentityTimeoutMetric;
	/**
	 * Used only when FIPS mode is off, to pick STRONG_CIPHERS over DEFAULT_CIPHERS.
	 */
	protected final boolean isStrongCipherSuites;

	protected AbstractConnectionEstablishedListener(Registry metricsRegistry, boolean isStrongCipherSuites) {
		Preconditions.checkArgument(metricsRegistry != null, "Metrics registry cannot be null");

		this.metricsRegistry = metricsRegistry;
		this.isStrongCipherSuites = isStrongCipherSuites;
		this.connHandlerAgentIdentityTimeoutMetric = metricsRegistry.createId("dscomms.connhandler.agentIdentityTimeout");
		this.tlsMetric = metricsRegistry.createId("dscomms.upgradetls");
		this.tlsFailMetric = metricsRegistry.createId("dscomms.upgradetls.fail");

	}

	@Override
	public void handle(Socket agentSocket) throws ConnectionEstablishedListenerException {
		// Random UUID with its dashes removed (32 hex characters). It is put into MDC under HBID
		// to tag this connection's log lines and is passed on to onAuthSuccess.
		final String heartbeatID = UUID.randomUUID().toString().replace("-", "");
		MDC.put("HBID", heartbeatID);

		final String remoteIP = agentSocket.getInetAddress().getHostAddress();
		final int remotePort = agentSocket.getPort();

		logger.trace("Handling connection; src={}:{}", remoteIP, remotePort);

		// The IdentityBox is registered as the handshake listener, and its future later yields the
		// agent identity.
		IdentityBox handshakeCompletedListener = new IdentityBox(metricsRegistry);
		// On failure authenticate closes the plain socket itself and throws, so no cleanup is
		// needed here for that path.
		SSLSocket sslSocket = authenticate(agentSocket, handshakeCompletedListener, remoteIP, remotePort);

		try {
			AgentIdentity agentIdentity = waitForAgentIdentity(handshakeCompletedListener, remoteIP, remotePort);
			onAuthSuccess(heartbeatID, sslSocket, agentIdentity);
		} catch (Exception e) {
			// Covers both an identity timeout and a failing onAuthSuccess. The wrapper was created
			// with autoClose, so closing it also closes the accepted socket.
			close(sslSocket);
			throw new ConnectionEstablishedListenerException(e);
		}
	}

	protected abstract X509CredentialCache getX509CredentialCache();

	/**
	 * Close errors are logged and swallowed so they do not hide the exception that led to the
	 * close.
	 */
	protected void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			logger.debug("Failed to close socket", e);
		}
	}

	private SSLSocket authenticate(Socket socket, HandshakeCompletedListener handshakeCompletedListener, String remoteIP, int remotePort) throws ConnectionEstablishedListenerException {
		try {
			logger.trace("Authenticating; src={}:{}", remoteIP, remotePort);
			SSLContext sslContext = getX509CredentialCache().getClientSSLContext();
			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			// autoClose=true ties the accepted socket's lifetime to the TLS wrapper.
			SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, null, true);
			// The accepted side acts as the TLS client, so the connecting agent must act as the
			// TLS server.
			sslSocket.setUseClientMode(true);
			sslSocket.setSoTimeout(DEFAULT_SSL_HANDSHAKE_TIMEOUT);
			setCipherSuite(sslSocket, getX509CredentialCache().isFIPS());

			// Registered before startHandshake so the completion event cannot be missed.
			sslSocket.addHandshakeCompletedListener(handshakeCompletedListener);

			logger.trace("Starting TLS hanshake; src={}:{}", remoteIP, remotePort);
			startHandshake(sslSocket);

			logger.trace("TLS handshake completed; src={}:{}", remoteIP, remotePort);
			return sslSocket;
		} catch (Exception e) {
			// Closes the original socket because the failure may happen before any TLS wrapper
			// exists.
			close(socket);
			metricsRegistry.counter(tlsFailMetric).increment();
			throw new ConnectionEstablishedListenerException("TLS handshake failed, closed socket", e);
		}
	}

	/**
	 * FIPS takes precedence: with isFips true, FIPS_CIPHERS are used whatever isStrongCipherSuites
	 * says.
	 */
	private void setCipherSuite(SSLSocket sslSocket, boolean isFips) {
    	if (isFips) {
        	sslSocket.setEnabledCipherSuites(TlsCiphers.FIPS_CIPHERS);
		} else if (isStrongCipherSuites) {
			sslSocket.setEnabledCipherSuites(TlsCiphers.STRONG_CIPHERS);
		} else {
			sslSocket.setEnabledCipherSuites(TlsCiphers.DEFAULT_CIPHERS);
		}
	}

	private void startHandshake(SSLSocket sslSocket) throws IOException {
		// Uses the registry's monotonic clock. The record in finally times failed handshakes too,
		// while authenticate counts those failures separately.
		final long start = metricsRegistry.clock().monotonicTime();
		try {
			sslSocket.startHandshake();// blocks till complete and may throw

		} finally {
			long end = metricsRegistry.clock().monotonicTime();
			metricsRegistry.timer(tlsMetric).record((end -  start), TimeUnit.NANOSECONDS);
		}
	}

	private AgentIdentity waitForAgentIdentity(IdentityBox handshakeCompletedListener, String remoteIP, int remotePort) throws NoAgentIdentityException {
		try {
			AgentIdentity agentIdentity = handshakeCompletedListener.getFuture().get(AGENT_IDENTITY_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
			logger.trace("Got agent identity; agentIdentity={}, src={}:{}", agentIdentity, remoteIP, remotePort);
			return agentIdentity;
		} catch (TimeoutException e) {
			metricsRegistry.counter(connHandlerAgentIdentityTimeoutMetric).increment();
			throw new NoAgentIdentityException("Failed to get agent identity within allotted time", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the worker thread's owner still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw new NoAgentIdentityException("Interrupted while waiting to get agent identity", e);
		} catch (ExecutionException e) {
			// Raised when the future was completed exceptionally rather than with an identity.
			throw new NoAgentIdentityException("Failed to get agent identity", e);
		}
	}

}
