package com.pelsavio.ds.xdr.provision.api;

import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;

/**
 * Interface representing the proxy provider that is used for outgoing requests.
 *
 */
public interface IProxyProvider {

    /**
     * Shared instance that keeps the default getProxy, so it always returns null and requests use
     * the default connection.
     */
    IProxyProvider DEFAULT_PROXY_PROVIDER = new IProxyProvider() {
    };

    /**
     * A method for providing a proxy configuration to outgoing requests.
     *
     * @return the proxy configuration, if null, use default
     */
    default ProxyConfiguration getProxy() {
        return null;
    }
}
