/*
 * Wraps an Apache HttpClient that is built lazily and can be routed through a proxy with basic
 * credentials. The constructors fix the proxy host and credentials for the object's lifetime. The
 * setters only take effect if they are called before the first execute, because getClient builds
 * the client once from the fields as they are then. close releases that client and clears it, so a
 * later execute builds a fresh one from the current settings.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Proxy;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * An HTTP client for a manager connection to an outside service, going through the given proxy
 * (with its credentials, decrypted with the tenant's key) when there is one. The client is built
 * on the first request from what was set before.
 */
public class DSMHttpClientWithProxy implements Closeable {

    private final String protocol;
    private final HttpHost proxyHost;
    private final CredentialsProvider credentials;
    /**
     * This field and the two below stay null unless their setters are called; the builder defaults
     * are then used.
     */
    private RequestConfig requestConfig;
    private HttpRequestRetryHandler retryHandler;
    private HttpClientConnectionManager connectionManager;
    private CloseableHttpClient client;

    public DSMHttpClientWithProxy(String protocol, ITenantInfoProvider tenantInfoProvider) {
        this.protocol = protocol;
        this.proxyHost = null;
        this.credentials = null;
    }

    public DSMHttpClientWithProxy(Proxy proxy, String protocol, ITenantInfoProvider tenantInfoProvider) throws SQLException {
        this.protocol = protocol;
        if (proxy == null) {
            this.proxyHost = null;
            this.credentials = null;
            return;
        }
        // The port is stored as text and trimmed first, so " 8080 " becomes 8080; non-numeric text
        // makes Integer.parseInt throw NumberFormatException.
        this.proxyHost = new HttpHost(proxy.getAddress(), Integer.parseInt(proxy.getPort().trim()));
        String user = proxy.getUserName();
        if (user != null && !user.isEmpty()) {
            String password = proxy.getPassword();
            // Only a password that Crypt reports as encrypted is decrypted; any other value,
            // including null, is passed through unchanged.
            if (password != null && Crypt.isEncrypted(password)) {
                try {
                    password = Crypt.decrypt(password, ManagerGlobals.getPrivateKey(tenantInfoProvider));
                } catch (Exception e) {
                    // Wrapping the failure as SQLException keeps the constructor's single checked
                    // exception.
                    throw new SQLException("Unable to decrypt the proxy password", e);
                }
            }
            BasicCredentialsProvider provider = new BasicCredentialsProvider();
            // An AuthScope built from proxyHost limits these credentials to that proxy's host and
            // port.
            provider.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(user, password));
            this.credentials = provider;
        } else {
            this.credentials = null;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public void setDefaultRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    public void setRetryHandler(HttpRequestRetryHandler retryHandler) {
        this.retryHandler = retryHandler;
    }

    public void setConnectionManager(HttpClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * The method is synchronized so concurrent first calls build only one client; close locks the
     * same monitor.
     */
    private synchronized CloseableHttpClient getClient() {
        if (client == null) {
            HttpClientBuilder builder = HttpClientBuilder.create();
            if (requestConfig != null) {
                builder.setDefaultRequestConfig(requestConfig);
            }
            if (retryHandler != null) {
                builder.setRetryHandler(retryHandler);
            }
            if (connectionManager != null) {
                builder.setConnectionManager(connectionManager);
            }
            if (proxyHost != null) {
                builder.setProxy(proxyHost);
            }
            if (credentials != null) {
                builder.setDefaultCredentialsProvider(credentials);
            }
            client = builder.build();
        }
        return client;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Only fetching the client takes the lock, so requests can run concurrently on the shared
        // client.
        return getClient().execute(request);
    }

    @Override
    public synchronized void close() throws IOException {
        if (client != null) {
            client.close();
            // Clearing the field lets getClient build a new client instead of returning the closed
            // one.
            client = null;
        }
    }
}
