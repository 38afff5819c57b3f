package com.pelsavio.ds.utils.integration;

import java.io.Serializable;

/**
 * A proxy that an integration (a cloud connector, for example) connects through: host, port and,
 * when the proxy requires authentication, user and password.
 */
public class ProxyConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /** No proxy. */
    public static final ProxyConfiguration NONE = new ProxyConfiguration(null, 0, null, null);

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private String protocol = "http";

    public ProxyConfiguration(String host, int port) {
        this(host, port, null, null);
    }

    public ProxyConfiguration(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Whether a proxy is set (a host and a port). */
    public boolean isProxyConfigured() {
        return host != null && !host.trim().isEmpty() && port > 0;
    }

    /** Whether the proxy wants a user name (and password). */
    public boolean isAuthenticationRequired() {
        return user != null && !user.isEmpty();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /** "http" (the default), "https" or "socks". */
    public String getProtocol() {
        return protocol;
    }

    public ProxyConfiguration withProtocol(String protocol) {
        this.protocol = protocol == null ? "http" : protocol;
        return this;
    }

    /** host:port, without the credentials. */
    @Override
    public String toString() {
        return isProxyConfigured() ? host + ":" + port : "no proxy";
    }
}
