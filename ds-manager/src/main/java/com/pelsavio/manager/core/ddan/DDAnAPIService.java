/*
 * Builds DDAnAPI clients for a tenant, each with its own HTTP client set to fixed connect and read
 * timeouts and a connection manager whose https socket factory comes from DSMTrustManager.
 * getDDAnAPI chooses between a proxied and a direct client from a DDAnAPIServiceConfig, and
 * usePrimaryTenantSettings tells whether a tenant reads the shared settings instead of its own.
 */
package com.pelsavio.manager.core.ddan;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.Serializable;
import java.sql.SQLException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Makes the clients of the analyzer service of a tenant, going through a proxy when one is set,
 * and trusting the certificates the manager trusts.
 */
public class DDAnAPIService {

    /**
     * Thirty seconds to open a connection, and sixty seconds of silence on an open socket, before
     * a request fails with an IOException, which the client reports as a DDAnClientException.
     */
    static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    static final int SOCKET_TIMEOUT_MS = 60 * 1000;

    /**
     * One shared instance, built eagerly; it holds no state, and its constructor is protected, so
     * subclasses can still be made.
     */
    private static final DDAnAPIService instance = new DDAnAPIService();

    /**
     * What the certificate wizard tests: the address, the key and the proxy.
     */
    public static class DDAnAPIServiceConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        private String url;
        private String apiKey;
        private boolean useProxy;
        private Integer proxyID;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public boolean isUseProxy() {
            return useProxy;
        }

        public void setUseProxy(boolean useProxy) {
            this.useProxy = useProxy;
        }

        public Integer getProxyID() {
            return proxyID;
        }

        public void setProxyID(Integer proxyID) {
            this.proxyID = proxyID;
        }
    }

    protected DDAnAPIService() {
    }

    public static DDAnAPIService getInstance() {
        return instance;
    }

    public DDAnAPI getDDAnAPI(DDAnAPIServiceConfig config, ILimitedContext context) throws SQLException {
        // A proxy is used only when the flag is set and an ID is given; the flag with a null ID
        // falls back to a direct client.
        if (config.isUseProxy() && config.getProxyID() != null) {
            return getDDAnAPIWithProxy(config.getUrl(), config.getApiKey(), config.getProxyID(), context);
        }
        return getDDAnAPIWithoutProxy(config.getUrl(), config.getApiKey(), context);
    }

    public DDAnAPI getDDAnAPIWithProxy(String address, String apiKey, Integer proxyID, ILimitedContext context) throws SQLException {
        Proxy proxy;
        // The proxy row is read in a connection of its own, which is closed before the client is
        // built.
        try (TNConnection connection = context.beginConnection()) {
            proxy = ProxyPeer.retrieveByPK(proxyID, connection);
        }
        return new DDAnAPI(address, apiKey, createHttpClient(new DSMHttpClientWithProxy(proxy, "https", context), context));
    }

    public DDAnAPI getDDAnAPIWithoutProxy(String address, String apiKey, ILimitedContext context) {
        return new DDAnAPI(address, apiKey, createHttpClient(new DSMHttpClientWithProxy("https", context), context));
    }

    /**
     * Whether a tenant uses the primary tenant's analyzer settings (when the manager lets
     * tenants share them), so that it has no list of its own to update.
     */
    public boolean usePrimaryTenantSettings(ILimitedContext context) {
        // With no tenant information, or when isT0 is true for the tenant, the tenant's own
        // settings are used.
        if (context.getTenantInfo() == null || context.getTenantInfo().isT0()) {
            return false;
        }
        // Both must hold: the manager-wide sharing switch and the tenant's own setting.
        return ManagerGlobals.isShareConnectedThreatDefenseSettings()
                && Settings.loadSystemSettingAsBoolean(SystemSettingEditable.usePrimaryTenantCTDSetting, context);
    }

    private static DSMHttpClientWithProxy createHttpClient(DSMHttpClientWithProxy httpClient, ILimitedContext context) {
        // Each client gets its own BasicHttpClientConnectionManager, which keeps a single
        // connection, so one client should not serve requests at the same time. Both http and
        // https are registered, https with the factory from DSMTrustManager.
        httpClient.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS).setSocketTimeout(SOCKET_TIMEOUT_MS).build());
        httpClient.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new DSMTrustManager(context).getSSLConnectionFactory())
                .build()));
        return httpClient;
    }
}
