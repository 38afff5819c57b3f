/*
 * Wraps an authenticated SSLSocket so that close() steps through a sequence of connection stages
 * instead of closing at once. Each close() takes the next stage from the shared iterator and calls
 * its onEntry with this proxy. When the iterator is empty, the wrapped socket is closed through
 * forceClose. Every socket and TLS member overridden below forwards to the wrapped socket, so I/O,
 * options and session state are the wrapped socket's. Socket members not overridden here run on
 * the proxy's own base socket instead.
 */
package com.pelsavio.ds.comms.oio;

import com.google.common.base.Preconditions;
import com.netflix.spectator.api.Registry;
import com.pelsavio.ds.comms.AgentIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An authenticated agent socket handed to the manager. Every socket operation goes to the wrapped
 * {@link SSLSocket}, except {@link #close()}: closing runs the next stage of the connection
 * (collecting agent metrics, for instance), and only the last stage really closes the socket
 * through {@link #forceClose()}.
 */
public class SSLSocketProxy extends SSLSocket {
    private static final Logger logger = LoggerFactory.getLogger(SSLSocketProxy.class);

    private final SSLSocket sslSocket;
    /**
     * Consumed one element per close() call and never rewound, so each element the iterator yields
     * runs at most once for this socket.
     */
    private final Iterator<IAgentConnStage> stages;
    private final Registry metricsRegistry;
    /**
     * Set after construction and used here only in log messages and toString; it is null until
     * setIdentity is called.
     */
    private AgentIdentity identity;

    public SSLSocketProxy(SSLSocket sslSocket, Iterator<IAgentConnStage> stages, Registry metricsRegistry) {
        Preconditions.checkArgument(sslSocket != null);
        Preconditions.checkArgument(stages != null);
        Preconditions.checkArgument(metricsRegistry != null);
        this.sslSocket = sslSocket;
        this.stages = stages;
        this.metricsRegistry = metricsRegistry;
    }

    public AgentIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(AgentIdentity identity) {
        this.identity = identity;
    }

    /**
     * Runs the next stage. A stage that fails is counted and the sequence goes on, so the socket
     * is always closed in the end. Once no stage is left this closes the socket.
     */
    @Override
    public synchronized void close() {
        // With no stages left, including when there were none to begin with, close() closes the
        // wrapped socket.
        if (!stages.hasNext()) {
            forceClose();
            return;
        }
        IAgentConnStage stage = stages.next();
        try {
            logger.trace("Running connection stage={}; agent={}", stage.getClass().getSimpleName(), identity);
            // After a successful onEntry the method returns with the socket still open. It stays
            // open until close() is called again, which runs the next stage or closes.
            stage.onEntry(this);
        } catch (AgentConnStageOnEntryException e) {
            logger.trace("Connection stage failed, moving on; stage={}, agent={}", stage.getClass().getSimpleName(), identity, e);
            metricsRegistry.counter("dscomms.connState.stage.fail").increment();
            // Both catches count the failure and recurse into the next stage. Java monitors are
            // re-entrant, so the nested synchronized call does not block. Example: with stages A
            // and B where A throws, the fail counter rises by one and B runs within the same call.
            close();
        } catch (RuntimeException e) {
            logger.warn("Connection stage failed, moving on; stage={}, agent={}", stage.getClass().getSimpleName(), identity, e);
            metricsRegistry.counter("dscomms.connState.stage.fail").increment();
            close();
        }
    }

    /**
     * Closes the wrapped socket now, whatever stages are left.
     */
    public void forceClose() {
        // A call on a socket that is already closed neither closes it again nor counts, so the
        // close counter tracks real closes.
        if (sslSocket.isClosed()) {
            return;
        }
        try {
            sslSocket.close();
            metricsRegistry.counter("dscomms.socket.close").increment();
        } catch (IOException e) {
            logger.debug("Failed to close agent socket; agent={}", identity, e);
        }
    }

    /**
     * The streams come straight from the wrapped socket. Under the Socket contract, closing one of
     * them closes that socket directly, without running any stage.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return sslSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return sslSocket.getOutputStream();
    }

    /**
     * Options are set and read on the wrapped socket, so a timeout set through the proxy applies
     * to reads on the streams above.
     */
    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        sslSocket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return sslSocket.getSoTimeout();
    }

    @Override
    public boolean isClosed() {
        // Reports the wrapped socket's state, so it stays false after a close() that only ran a
        // stage.
        return sslSocket.isClosed();
    }

    @Override
    public boolean isConnected() {
        return sslSocket.isConnected();
    }

    @Override
    public boolean isBound() {
        return sslSocket.isBound();
    }

    @Override
    public boolean isInputShutdown() {
        return sslSocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return sslSocket.isOutputShutdown();
    }

    @Override
    public void shutdownInput() throws IOException {
        sslSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        sslSocket.shutdownOutput();
    }

    /**
     * Addresses and ports are those of the wrapped connection.
     */
    @Override
    public InetAddress getInetAddress() {
        return sslSocket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return sslSocket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return sslSocket.getPort();
    }

    @Override
    public int getLocalPort() {
        return sslSocket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return sslSocket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return sslSocket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        // Returns whatever the wrapped socket reports; the proxy adds no channel of its own.
        return sslSocket.getChannel();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        sslSocket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return sslSocket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        sslSocket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return sslSocket.getSoLinger();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        sslSocket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return sslSocket.getKeepAlive();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        sslSocket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return sslSocket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        sslSocket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return sslSocket.getReceiveBufferSize();
    }

    /**
     * Cipher suites and protocols are read and set on the wrapped socket.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocket.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return sslSocket.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        sslSocket.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return sslSocket.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return sslSocket.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        sslSocket.setEnabledProtocols(protocols);
    }

    /**
     * The session and SSL parameters are those of the wrapped socket's handshake.
     */
    @Override
    public SSLSession getSession() {
        return sslSocket.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return sslSocket.getHandshakeSession();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return sslSocket.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        sslSocket.setSSLParameters(params);
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Listeners are registered on the wrapped socket and fire for its handshakes.
        sslSocket.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        sslSocket.removeHandshakeCompletedListener(listener);
    }

    /**
     * Handshake and client-mode settings go to the wrapped socket.
     */
    @Override
    public void startHandshake() throws IOException {
        sslSocket.startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        sslSocket.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return sslSocket.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        sslSocket.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return sslSocket.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        sslSocket.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return sslSocket.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        sslSocket.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return sslSocket.getEnableSessionCreation();
    }

    @Override
    public String toString() {
        // Names the wrapped socket and the agent identity, which prints as null until it is set.
        return "SSLSocketProxy[" + sslSocket + ", agent=" + identity + "]";
    }
}
