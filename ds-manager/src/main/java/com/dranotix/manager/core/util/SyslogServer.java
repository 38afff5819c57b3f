/*
 * Sends syslog messages for one configuration in a tenant's context. UDP messages go as single
 * datagrams on a new socket each time, while TCP and TLS messages reuse a connection kept in a
 * static map keyed by tenant ID, then configuration ID. send asks connection for the kept socket,
 * which opens, connects and (for TLS) handshakes a new one when none is open; on an IOException
 * send drops that socket and writes once more. getSocketFactory builds the TLS factory from the
 * configuration's certificate and key, while cacheSocket and resetAllSockets let callers replace
 * or close kept connections. setStatus writes a send's outcome to the configuration row only when
 * it changed.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.general.DSMSocketFactory;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A syslog server a configuration sends to: over UDP, TCP or TLS (with the configuration's
 * client certificate, checking the server's against the trusted certificates). The TCP and TLS
 * connections are kept open between messages (per tenant and configuration) and opened again
 * when a send fails.
 */
public class SyslogServer {

    private static final Log log = LogFactory.getLog(SyslogServer.class);

    /** Open connections by tenant, then configuration. */
    private static final Map<Integer, Map<Integer, Socket>> sockets = new ConcurrentHashMap<>();

    private final SyslogConfiguration syslogConfiguration;
    /**
     * Supplies the tenant whose map holds the kept connections, and the context for the factory,
     * the private key and the timeout setting.
     */
    private final ILimitedContext context;

    public SyslogServer(SyslogConfiguration syslogConfiguration, ILimitedContext context) {
        this.syslogConfiguration = syslogConfiguration;
        this.context = context;
    }

    public SyslogConfiguration getSyslogConfiguration() {
        return syslogConfiguration;
    }

    /**
     * The factory of the configuration's connections. TLS: with its client certificate and key
     * when it has them. TCP: plain sockets. UDP: sockets whose connect only resolves the server,
     * the messages going as datagrams (see send).
     */
    public static DSMSocketFactory getSocketFactory(SyslogConfiguration configuration, ILimitedContext context) throws Exception {
        // A null transport counts as UDP here, as in send; the udp flag is computed once and
        // captured by every socket the factory creates.
        Integer transport = configuration.getTransport();
        if (transport == null || transport.intValue() != SyslogConfiguration.TRANSPORT_TLS) {
            final boolean udp = transport == null || transport.intValue() == SyslogConfiguration.TRANSPORT_UDP;
            return new DSMSocketFactory(context) {
                @Override
                public Socket createSocket() {
                    return new PlainSocket(udp);
                }
            };
        }
        X509Certificate certificate = configuration.getCertificate();
        // The private key is only read when there is a certificate; without either, the factory
        // gets only the context and no key managers.
        PrivateKey key = certificate == null ? null : configuration.getPrivateKey(context);
        if (certificate == null || key == null) {
            return new DSMSocketFactory(context);
        }
        // The configuration's certificate goes first, then the rest of the chain in the order
        // given, since a key entry's chain starts with the certificate that matches the key.
        List<Certificate> chain = new ArrayList<>();
        chain.add(certificate);
        X509Certificate[] rest = configuration.getCertificateChain();
        if (rest != null) {
            for (X509Certificate c : rest) {
                chain.add(c);
            }
        }
        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading from a null stream creates an empty in-memory keystore that holds just the
        // "client" entry set next.
        keyStore.load(null, password);
        keyStore.setKeyEntry("client", key, password, chain.toArray(new Certificate[chain.size()]));
        // The key managers built from that keystore are what let the factory's sockets present the
        // client certificate during the handshake.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        KeyManager[] managers = factory.getKeyManagers();
        return new DSMSocketFactory(context, managers);
    }

    /**
     * A TCP socket without TLS (callers take every syslog socket as an SSLSocket and start no
     * handshake on it unless the transport is TLS). For UDP, connect only resolves the server.
     */
    private static final class PlainSocket extends SSLSocket {
        private final boolean udp;

        PlainSocket(boolean udp) {
            this.udp = udp;
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            if (!udp) {
                super.connect(endpoint, timeout);
            } else if (endpoint instanceof InetSocketAddress && ((InetSocketAddress) endpoint).isUnresolved()) {
                throw new UnknownHostException(((InetSocketAddress) endpoint).getHostString());
            }
        }

        /**
         * Does nothing, so callers that start a handshake on every SSLSocket go on as over a plain
         * connection.
         */
        @Override
        public void startHandshake() {
        }

        /**
         * The empty arrays here and below report no cipher suites or protocols; the setters ignore
         * what they are given.
         */
        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return new String[0];
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
        }

        @Override
        public String[] getSupportedProtocols() {
            return new String[0];
        }

        @Override
        public String[] getEnabledProtocols() {
            return new String[0];
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
        }

        @Override
        public SSLSession getSession() {
            // Throws because there is no TLS session to return.
            throw new UnsupportedOperationException("No TLS on a " + (udp ? "UDP" : "TCP") + " syslog connection");
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        }

        @Override
        public void setUseClientMode(boolean mode) {
        }

        @Override
        public boolean getUseClientMode() {
            return true;
        }

        @Override
        public void setNeedClientAuth(boolean need) {
        }

        @Override
        public boolean getNeedClientAuth() {
            return false;
        }

        @Override
        public void setWantClientAuth(boolean want) {
        }

        @Override
        public boolean getWantClientAuth() {
            return false;
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
        }

        @Override
        public boolean getEnableSessionCreation() {
            return false;
        }
    }

    /** Keeps the (connected) socket as this configuration's connection. */
    public void cacheSocket(Socket socket) {
        Integer id = syslogConfiguration.getSyslogConfigurationID();
        // A null socket or an unsaved configuration (null ID) keeps nothing.
        if (socket == null || id == null) {
            return;
        }
        Socket previous = forTenant(context.getTenantInfo()).put(id, socket);
        // Replaces the kept socket, closing the old one unless it is the same object, so
        // re-caching the current socket does not close it.
        if (previous != null && previous != socket) {
            closeQuietly(previous);
        }
    }

    /**
     * Closes the tenant's kept connections (with allTenants, every tenant's).
     */
    public static void resetAllSockets(TenantInfo tenantInfo, boolean allTenants) {
        // A null tenant is treated like allTenants: every socket is closed, then every tenant's
        // map is dropped.
        if (allTenants || tenantInfo == null) {
            for (Map<Integer, Socket> forTenant : sockets.values()) {
                closeAll(forTenant);
            }
            sockets.clear();
            return;
        }
        // The tenant's entry is removed before its sockets are closed; a later lookup creates a
        // new empty map.
        Map<Integer, Socket> forTenant = sockets.remove(tenantInfo.getID());
        if (forTenant != null) {
            closeAll(forTenant);
        }
    }

    private static Map<Integer, Socket> forTenant(TenantInfo tenantInfo) {
        // computeIfAbsent on the ConcurrentHashMap creates a tenant's map at most once, even when
        // threads ask for it at the same time.
        return sockets.computeIfAbsent(tenantInfo.getID(), k -> new ConcurrentHashMap<>());
    }

    private static void closeAll(Map<Integer, Socket> forTenant) {
        for (Socket socket : forTenant.values()) {
            closeQuietly(socket);
        }
        // Clearing after closing leaves no closed socket in a map that is still referenced.
        forTenant.clear();
    }

    private static void closeQuietly(Socket socket) {
        // A failed close is only logged at debug level, so closing the remaining sockets goes on.
        try {
            socket.close();
        } catch (IOException e) {
            log.debug("Closing a syslog connection failed", e);
        }
    }

    /**
     * Records whether the last send worked (1) or not (0) in the configuration, when that
     * changed.
     */
    public void setStatus(int status, TNSession session) throws SQLException {
        Integer id = syslogConfiguration.getSyslogConfigurationID();
        Integer last = syslogConfiguration.getLastStatus();
        // Example: last status 1, new status 0 writes LastStatus=0; a second 0 then returns here.
        // A null last status always writes, and an unsaved configuration never does.
        if (id == null || (last != null && last.intValue() == status)) {
            return;
        }
        Values values = new Values();
        values.add("LastStatus", Types.INTEGER, Integer.valueOf(status));
        // The row is updated before the in-memory value, so if the update throws, the old status
        // remains and the next call tries again.
        SyslogConfigurationPeer.doUpdate(values, new Where("SyslogConfigurationID", id), session);
        syslogConfiguration.setLastStatus(status);
    }

    /**
     * Sends one message (UDP: one datagram; TCP and TLS: the message and a line feed). A TCP or
     * TLS send that fails is tried once more on a new connection.
     */
    public void send(byte[] message) throws Exception {
        // A null transport means UDP and a null port means 514, the usual syslog port.
        int transport = syslogConfiguration.getTransport() == null ? SyslogConfiguration.TRANSPORT_UDP : syslogConfiguration.getTransport();
        String host = syslogConfiguration.getServerName();
        int port = syslogConfiguration.getServerPort() == null ? 514 : syslogConfiguration.getServerPort().intValue();
        if (transport == SyslogConfiguration.TRANSPORT_UDP) {
            // The host name is resolved on every UDP send, and try-with-resources closes the
            // socket afterwards.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(host), port));
            }
            return;
        }
        // Example: a 5-byte message becomes 6 bytes, with '\n' at index 5 ending the message on
        // the stream.
        byte[] framed = new byte[message.length + 1];
        System.arraycopy(message, 0, framed, 0, message.length);
        framed[message.length] = '\n';
        try {
            write(connection(transport, host, port), framed);
        } catch (IOException first) {
            dropConnection();
            write(connection(transport, host, port), framed);
        }
    }

    private static void write(Socket socket, byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        // Flushing pushes the bytes out instead of leaving them in a stream buffer.
        out.write(data);
        out.flush();
    }

    private void dropConnection() {
        Integer id = syslogConfiguration.getSyslogConfigurationID();
        // Without an ID no connection was kept, so there is nothing to close.
        if (id == null) {
            return;
        }
        Socket socket = forTenant(context.getTenantInfo()).remove(id);
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    private Socket connection(int transport, String host, int port) throws Exception {
        Integer id = syslogConfiguration.getSyslogConfigurationID();
        Map<Integer, Socket> forTenant = forTenant(context.getTenantInfo());
        Socket socket = id == null ? null : forTenant.get(id);
        // A kept socket is reused only while it is connected and not closed; otherwise a new one
        // is opened and replaces it in the map.
        if (socket != null && socket.isConnected() && !socket.isClosed()) {
            return socket;
        }
        // The setting is in seconds; times 1000 gives the milliseconds that connect expects.
        int timeout = Settings.loadSystemSettingAsInt(SystemSettingHidden.syslogConnectTimeout, context) * 1000;
        if (transport == SyslogConfiguration.TRANSPORT_TLS) {
            socket = getSocketFactory(syslogConfiguration, context).createSocket();
        } else {
            socket = new Socket();
        }
        socket.connect(new InetSocketAddress(host, port), timeout);
        // Only sockets from the TLS factory are SSLSockets; a plain java.net.Socket skips the
        // handshake.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).startHandshake();
        }
        // For an unsaved configuration the socket serves this send but is not kept.
        if (id != null) {
            forTenant.put(id, socket);
        }
        return socket;
    }
}
