/*
 * Creates Apache HttpClient instances for the XDR provisioning calls and manages the trust
 * material they use. getRegistrationClient builds a TLS 1.2 client that trusts the shared trust
 * managers. getUICClient also presents a client certificate and key, and can trust a single given
 * CA instead. Both apply the same timeout defaulting, UTF-8 connection charset and optional proxy
 * route with credentials. Trust managers come from getTrustManagers, which caches a set built from
 * the JRE cacerts file in static state that setTrustManagers can replace; the cacerts-based
 * factory is itself cached after its first successful load.
 */
package com.pelsavio.ds.xdr.provision.util;

import com.pelsavio.ds.xdr.provision.impl.XDRProvisionHandler;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtils {
    private static Logger log = LoggerFactory.getLogger(ClientUtils.class);
    /**
     * Cached factory loaded from the JRE cacerts file; it stays null until a load succeeds, so a
     * failed load is tried again on the next call.
     */
    private static volatile TrustManagerFactory standardTrustManagerFactory = null;
    /**
     * Shared trust managers returned when no CA certificate is given; filled from the standard
     * factory on first use or set directly through setTrustManagers.
     */
    private static TrustManager[] trustManagers = null;

    private ClientUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Adds a proxy route to the builder when the configuration names a non-empty host. Basic
     * credentials scoped to that proxy are added only when both user name and password are
     * non-empty. A null configuration or an empty host leaves the builder unchanged. If converting
     * the port throws NumberFormatException, the warning is logged and no proxy is set, because
     * the exception comes before the route planner is added.
     */
    private static HttpClientBuilder setHttpClientBuilderProxy(HttpClientBuilder httpclientBuilder,
                                                               ProxyConfiguration proxyConfig) {
        if (proxyConfig == null) {
            return httpclientBuilder;
        }

        try {
            /*set proxy passed in from parameter*/
            String proxyHost = proxyConfig.getIpAddress();
            Integer proxyPort = Integer.valueOf(proxyConfig.getPort());
            if (proxyHost != null && !proxyHost.isEmpty()) {
                //Configuration of the proxy server
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
                httpclientBuilder.setRoutePlanner(routePlanner);
                CredentialsProvider credentialsProvider = null;
                String proxyUser = proxyConfig.getUsername();
                String proxyPassword = proxyConfig.getPassword();
                if (proxyUser != null && !proxyUser.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty()) {
                    credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(new AuthScope(proxy),new UsernamePasswordCredentials(proxyUser, proxyPassword));
                    httpclientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
            }
        } catch (NumberFormatException ex) {
            log.warn("Proxy port setting failed. ", ex);
        }
        return httpclientBuilder;
    }

    /**
     * Null or non-positive timeouts fall back to XDRProvisionHandler.DEFAULT_TIMEOUT_MILLISECONDS.
     * Otherwise the value, for example 5000, is used as the connection-request, connect and socket
     * timeout alike. If the trust managers or TLS context cannot be set up, the failure is logged
     * and the client is still built. No client certificate is configured here.
     */
    public static CloseableHttpClient getRegistrationClient(ProxyConfiguration proxyConfig, Integer timeoutMilliseconds) {
        if (timeoutMilliseconds == null || timeoutMilliseconds <= 0) {
            timeoutMilliseconds = XDRProvisionHandler.DEFAULT_TIMEOUT_MILLISECONDS;
        }
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutMilliseconds)
                .setConnectTimeout(timeoutMilliseconds)
                .setSocketTimeout(timeoutMilliseconds)
                .build();
        ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(StandardCharsets.UTF_8).build();
        SSLContext sslContext = null;
        try {
            TrustManager[] trustManagers = ClientUtils.getTrustManagers();
            sslContext = SSLContext.getInstance("TLSv1.2");
            // A null trust manager array, returned when the cacerts file could not be loaded,
            // makes JSSE fall back to the installed providers' default trust managers.
            sslContext.init(null, trustManagers, null);
        } catch (Exception ex) {
            log.warn("Cannot get Trust Manager List.", ex);
        }

        HttpClientBuilder httpclientBuilder = HttpClients.custom().setSSLContext(sslContext)
                .setDefaultRequestConfig(requestConfig)
                .setDefaultConnectionConfig(connectionConfig);
        setHttpClientBuilderProxy(httpclientBuilder, proxyConfig);

        return httpclientBuilder.build();
    }

    /**
     * Builds a mutual-TLS client. The certificate and private key go into an in-memory key store.
     * The server is checked against the given CA only, or against the shared trust managers when
     * caCert is null. Timeouts default the same way as in getRegistrationClient. Any exception
     * during setup is logged and null is returned instead of a client, so callers must check for
     * null.
     */
    public static CloseableHttpClient getUICClient(X509Certificate cert, PrivateKey privateKey, X509Certificate caCert, ProxyConfiguration proxyConfig, Integer timeoutMilliseconds) {
        try {
            TrustManager[] trustManagers = ClientUtils.getTrustManagers(caCert);

            //Construct a source of security "keystore" (key database)
            KeyStore clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store that lives only in memory.
            clientKeyStore.load(null, null);
            clientKeyStore.setCertificateEntry("client-cert", cert);
            // The key is stored under an empty password, which must match the empty password given
            // to the key manager factory below or the key cannot be read back.
            clientKeyStore.setKeyEntry("private-key", privateKey, new char[0], new Certificate[]{cert});
            //Installed from the "key database", the key manager factory
            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientKeyStore, new char[0]);

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
            // Pairs the context's socket factory with the default hostname verifier, so the
            // server's host name is checked against its certificate. This explicit socket factory
            // is what the builder uses for HTTPS connections.
            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslSocketFactory, hostnameVerifier);
            if (timeoutMilliseconds == null || timeoutMilliseconds <= 0) {
                timeoutMilliseconds = XDRProvisionHandler.DEFAULT_TIMEOUT_MILLISECONDS;
            }
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(timeoutMilliseconds)
                    .setConnectTimeout(timeoutMilliseconds)
                    .setSocketTimeout(timeoutMilliseconds)
                    .build();
            ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(StandardCharsets.UTF_8).build();

            HttpClientBuilder httpclientBuilder = HttpClients.custom().setSSLContext(sslContext)
                    .setSSLSocketFactory(sslConnectionSocketFactory)
                    .setDefaultRequestConfig(requestConfig)
                    .setDefaultConnectionConfig(connectionConfig);
            setHttpClientBuilderProxy(httpclientBuilder, proxyConfig);

            return httpclientBuilder.build();
        } catch (Exception ex) {
            log.error("Cannot get Socket Factory.", ex);
            return null;
        }
    }

    /**
     * Returns the cached PKIX factory from the SunJSSE provider, loading the JRE's cacerts key
     * store on first use. Load errors are logged and null is returned, leaving the cache empty so
     * the next call tries again.
     */
    public static TrustManagerFactory getStandardTrustManagerFactory() {
        if (standardTrustManagerFactory != null) {
            return standardTrustManagerFactory;
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            String cacerts = System.getProperty("java.home") + "/lib/security/cacerts";
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (final FileInputStream is = new FileInputStream(cacerts)) {
                keystore.load(is, null);
            }
            factory.init(keystore);
            standardTrustManagerFactory = factory;
            log.debug("Load default system TrustManagerFactory from the standard cacerts file.");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException | CertificateException | IOException ex) {
            log.error("Getting default system TrustManagerFactory from the standard cacerts file error.", ex);
        }
        return standardTrustManagerFactory;
    }

    /**
     * Replaces the shared trust managers used when no CA certificate is given; passing null makes
     * the next getTrustManagers call rebuild them from the standard factory.
     */
    public static synchronized void setTrustManagers(TrustManager[] inputTrustManagers) {
        trustManagers = inputTrustManagers;
    }

    public static TrustManager[] getTrustManagers() throws Exception {
        return getTrustManagers(null);
    }

    /**
     * With a CA certificate, returns fresh trust managers that trust only that certificate and
     * leaves the shared cache untouched. Without one, returns the shared trust managers, filling
     * them from the cacerts-based factory on first use. Returns null when no shared set exists and
     * the cacerts file could not be loaded.
     */
    public static TrustManager[] getTrustManagers(X509Certificate caCert) throws Exception {
        // get standardTrustManagerFactory.init(keystore) initialized from standard cacerts file.
        // if standardTrustManagerFactory cannot generate trustManagers from standard cacerts file, then trustManagers will be null.
        TrustManagerFactory trustManagerFactory = getStandardTrustManagerFactory();

        // If a CA Certificate is passed in, keystore and trust manager will get initialized again using the passed in CA Certificate
        if (caCert != null) {
            KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            caKeyStore.load(null, null);
            caKeyStore.setCertificateEntry("ca-cert", caCert);
            // A new factory is used here so the cached standard factory keeps its cacerts
            // initialisation.
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(caKeyStore);
            log.debug("Override default system TrustManagerFactory by provided CA Certificate.");
            return trustManagerFactory.getTrustManagers();
        }

        // If trustManagers has already been set or cached, return As-is
        if (ClientUtils.trustManagers != null) {
            return ClientUtils.trustManagers;
        }

        // if validated CA Certificate is not passed in, continue to use the default system trust manager factory.
        if (trustManagerFactory != null) {
            ClientUtils.trustManagers = trustManagerFactory.getTrustManagers();
            return ClientUtils.trustManagers;
        }

        return null;
    }
}
