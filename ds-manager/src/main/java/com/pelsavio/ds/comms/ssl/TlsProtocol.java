/*
 * Maps each supported TLS version to its standard protocol name string.
 */
package com.pelsavio.ds.comms.ssl;

public enum TlsProtocol {
    TLS_1_2("TLSv1.2"),
    TLS_1_1("TLSv1.1"),
    TLS_1_0("TLSv1");

    private final String protocol;

    TlsProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }
}
