/*
 * Carries the proxy settings as five plain strings. They are filled either all at once through the
 * constructor, or one by one through the setters after the no-argument constructor. Nothing is
 * validated or parsed here, so a port such as "8080" stays text until a caller converts it.
 */
package com.pelsavio.ds.dstelemetry.prism;

/**
 * Proxy that telemetry publishing goes through. The port is kept as text, as the settings hold
 * it. The password never appears in {@link #toString()}.
 */
public class ProxyConfiguration {
    private String ipAddress;
    private String port;
    private String protocol;
    private String username;
    private String password;

    public ProxyConfiguration() {
    }

    public ProxyConfiguration(String ipAddress, String port, String protocol, String username, String password) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Only null is tested, so an empty password still prints as "****", while an unset one prints
     * as null. The other four fields are printed exactly as stored.
     */
    @Override
    public String toString() {
        return "ProxyConfiguration [ipAddress=" + ipAddress + ", port=" + port + ", protocol=" + protocol
                + ", username=" + username + ", password=" + (password != null ? "****" : null) + "]";
    }
}
