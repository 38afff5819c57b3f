/*
 * Holds the TLS settings for the comms layer: a handshake timeout, a client hello delay, a FIPS
 * flag, and the cipher suites and protocol names for the client and server sides. Values are
 * gathered through the nested Builder and checked and adjusted in build(). They are then passed to
 * the private constructor, which turns the TlsProtocol enums into their protocol strings. After
 * construction no field changes, and the getters only read the stored values.
 */
package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.ssl.TlsProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SSLConfiguration {
    /**
     * Constant returned by getSslHandlerName, the same for every instance.
     */
    private static final String SSL_HANDLER_NAME = "sslHandler";
    private final long sslHandshakeTimeoutMs;
    private final long clientHelloDelayMs;
    private final boolean isFips;
    private final String[] clientCipherSuites;
    private final String[] serverCipherSuites;
    /**
     * Protocol names produced by TlsProtocol.getProtocol, kept in the order the builder received
     * them.
     */
    private final String[] clientTlsProtocols;
    private final String[] serverTlsProtocols;

    public static class Builder {
        private final static Logger logger = LoggerFactory.getLogger(SSLConfiguration.class);
        /**
         * Smallest gap that build() keeps between the client hello delay and the handshake
         * timeout.
         */
        private final static long TIMEOUT_DELTA_MS = 100L;

        private long sslHandshakeTimeoutMs = 2000L;
        private long clientHelloDelayMs = 0L;
        private boolean isFips = false;
        /**
         * Defaults: the client side offers TLS 1.2, 1.1 and 1.0, while the server side accepts
         * only TLS 1.2.
         */
        private TlsProtocol[] clientTlsProtocols = new TlsProtocol[]{TlsProtocol.TLS_1_2, TlsProtocol.TLS_1_1, TlsProtocol.TLS_1_0};
        private TlsProtocol[] serverTlsProtocols = new TlsProtocol[]{TlsProtocol.TLS_1_2};
        /**
         * There are no default cipher suites, so both must be set before build(), or it throws
         * IllegalArgumentException.
         */
        private String[] clientCipherSuites;
        private String[] serverCipherSuites;

        public SSLConfiguration.Builder setHandshakeTimeoutMs(long timeoutMs) {
            // Values below 100 ms are rejected, which keeps timeout minus TIMEOUT_DELTA_MS at zero
            // or more, so the clamp in build() never yields a negative delay.
            Preconditions.checkArgument(timeoutMs >= 100L);
            this.sslHandshakeTimeoutMs = timeoutMs;
            return this;
        }

        public SSLConfiguration.Builder setClientHelloDelayMs(long clientHelloDelayMs) {
            Preconditions.checkArgument(clientHelloDelayMs >= 0L);
            this.clientHelloDelayMs = clientHelloDelayMs;
            return this;
        }

        public SSLConfiguration.Builder enableFips(boolean isFips) {
            this.isFips = isFips;
            return this;
        }

        /**
         * The given array is stored itself. A call with no arguments is allowed and leaves no
         * client protocols, but a null element fails with NullPointerException when the
         * constructor converts it.
         */
        public SSLConfiguration.Builder setClientTlsProtocols(TlsProtocol... protocols) {
            Preconditions.checkArgument(protocols != null);
            this.clientTlsProtocols = protocols;
            return this;
        }

        public SSLConfiguration.Builder setServerTlsProtocols(TlsProtocol... protocols) {
            Preconditions.checkArgument(protocols != null);
            this.serverTlsProtocols = protocols;
            return this;
        }

        public SSLConfiguration.Builder setClientCipherSuites(String[] cipherSuites) {
            Preconditions.checkArgument(cipherSuites != null && cipherSuites.length > 0);
            // Copies the input, so later changes to the caller's array do not reach the builder.
            this.clientCipherSuites = new String[cipherSuites.length];
            System.arraycopy(cipherSuites, 0, this.clientCipherSuites, 0, this.clientCipherSuites.length);
            return this;
        }

        public SSLConfiguration.Builder setServerCipherSuites(String[] cipherSuites) {
            Preconditions.checkArgument(cipherSuites != null && cipherSuites.length > 0);
            this.serverCipherSuites = new String[cipherSuites.length];
            System.arraycopy(cipherSuites, 0, this.serverCipherSuites, 0, this.serverCipherSuites.length);
            return this;
        }

        public SSLConfiguration build() {
            // A delay that is too long is clamped rather than rejected. With a 2000 ms timeout and
            // a requested 2500 ms delay, the delay becomes 2000 - 100 = 1900 ms and an info line
            // is logged; a delay of 1900 ms or less is kept as given.
            if (this.clientHelloDelayMs > this.sslHandshakeTimeoutMs - TIMEOUT_DELTA_MS) {
                this.clientHelloDelayMs = this.sslHandshakeTimeoutMs - TIMEOUT_DELTA_MS;
                logger.info("Configured client hello delay is too high, it must be {} ms less than the SSL handshake timeout, setting to it {} ms",
                        TIMEOUT_DELTA_MS, this.clientHelloDelayMs);
            }
            // These checks run after the clamp, so a missing cipher suite list still throws
            // IllegalArgumentException even though the builder's delay has already been adjusted.
            Preconditions.checkArgument(this.clientCipherSuites != null);
            Preconditions.checkArgument(this.serverCipherSuites != null);
            return new SSLConfiguration(this.sslHandshakeTimeoutMs, this.clientHelloDelayMs,
                    this.isFips, this.clientCipherSuites, this.serverCipherSuites, this.clientTlsProtocols, this.serverTlsProtocols);
        }
    }

    private SSLConfiguration(long sslHandshakeTimeoutMs, long clientHelloDelayMs, boolean isFips,
                             String[] clientCipherSuites, String[] serverCipherSuites, TlsProtocol[] clientTlsProtocols, TlsProtocol[] serverTlsProtocols) {
        this.sslHandshakeTimeoutMs = sslHandshakeTimeoutMs;
        this.clientHelloDelayMs = clientHelloDelayMs;
        this.isFips = isFips;
        this.clientCipherSuites = clientCipherSuites;
        this.serverCipherSuites = serverCipherSuites;

        // Each enum is converted to its protocol string once, so the getters can hand out plain
        // string arrays.
        this.clientTlsProtocols = new String[clientTlsProtocols.length];
        for (int i = 0; i < clientTlsProtocols.length; ++i)
            this.clientTlsProtocols[i] = clientTlsProtocols[i].getProtocol();

        this.serverTlsProtocols = new String[serverTlsProtocols.length];
        for (int i = 0; i < serverTlsProtocols.length; ++i)
            this.serverTlsProtocols[i] = serverTlsProtocols[i].getProtocol();
    }

    public String getSslHandlerName() {
        return SSL_HANDLER_NAME;
    }

    public long getClientHelloDelayMs() {
        return this.clientHelloDelayMs;
    }

    public long getHandshakeTimeoutMs() {
        return this.sslHandshakeTimeoutMs;
    }

    public boolean getIsFips() {
        return this.isFips;
    }

    public String[] getClientCipherSuites() {
        return this.clientCipherSuites;
    }

    public String[] getServerCipherSuites() {
        return this.serverCipherSuites;
    }

    /**
     * Returns a copy, so callers cannot change the stored protocol list.
     */
    public String[] getClientTlsProtocols() {
        return this.clientTlsProtocols.clone();
    }

    public String[] getServerTlsProtocols() {
        return this.serverTlsProtocols.clone();
    }
}
