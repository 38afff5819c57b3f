/*
 * Base for clients of a registry scanner service: each instance builds one pooled HTTP client,
 * sends requests through makeRequest and turns failures into RegistryScannerConnectionException
 * subtypes, each with a message resource and a numeric status. Subclasses supply the API calls
 * declared abstract here, and getScannerClient picks the subclass for a scanner type. makeRequest
 * maps transport errors itself but returns any HTTP status as data. A non-2xx response can then be
 * handed to mapErrorStatusToException, which always throws. close logs out first and then shuts
 * the client.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.RegistryScannerSession;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistry;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistryImage;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckWebhook;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.activation.UnsupportedDataTypeException;
import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class RegistryScannerClient implements Closeable {
    private static final Log log = LogFactory.getLog(RegistryScannerClient.class);

    /**
     * Used twice: as the I/O retry count of the HTTP client and as the execution limit in the
     * retry strategy below.
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 3;
    /**
     * A pooled connection that has been idle for longer than 65 s is revalidated before it is
     * leased again.
     */
    private static final int DEFAULT_CONN_INACTIVITY_VALIDATION_MS = 65000;
    private static final String HTTP_PROTOCOL = "http";
    private static final String HTTPS_PROTOCOL = "https";
    /**
     * Pool limits: at most 5 connections in total and 5 per route, so with a single scanner host
     * the two limits coincide.
     */
    private static final int DEFAULT_MAX_POOL_CONN_COUNT = 5;
    private static final int DEFAULT_MAX_CONN_POOL_PER_HOST = 5;
    /**
     * How long a request waits to lease a connection from the pool before it fails.
     */
    private static final int DEFAULT_CONNECTION_REQUEST_FROM_POOL_TIMEOUT = 5 * 60 * 1000; // 5min
    private static final int DEFAULT_SOCKET_TIMEOUT = 75 * 1000; // 75sec
    private static final int DEFAULT_CONNECT_TIMEOUT = 75 * 1000; // 75sec

    /**
     * Shared with subclasses; set once in the constructor and released in close.
     */
    protected DSMHttpClientWithProxy httpClient;
    protected ILimitedContext context;
    protected RegistryScanner registryScanner;

    public RegistryScannerClient(ILimitedContext context, Proxy proxy, RegistryScanner registryScanner) {
        // Must be set before createHttpClient runs, because the pool built there reads this field
        // to create the HTTPS socket factory.
        this.context = context;
        try {
            // On SQLException the error is logged and rethrown unchecked, so no instance is built
            // without a client.
            this.httpClient = createHttpClient(context,proxy);
        } catch (SQLException e) {
            log.error("failed to crate httpClient",e);
            throw new IllegalStateException("failed to create httpClient", e);
        }
        this.registryScanner = registryScanner;
    }

    /**
     * Builds the connection pool: plain sockets for http, and for https the SSL connection factory
     * that DSMTrustManager builds for the given context. maxTotalConn caps all connections and
     * maxPerRoute caps each host and port.
     */
    private static PoolingHttpClientConnectionManager createPoolingHttpClientConnectionManager(ILimitedContext context, int maxTotalConn, int maxPerRoute) {
        PoolingHttpClientConnectionManager connectionManagerInstance = new PoolingHttpClientConnectionManager(RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register(HTTP_PROTOCOL, PlainConnectionSocketFactory.getSocketFactory())
                .register(HTTPS_PROTOCOL, (new DSMTrustManager(context)).getSSLConnectionFactory()).build());
        connectionManagerInstance.setMaxTotal(maxTotalConn);
        connectionManagerInstance.setDefaultMaxPerRoute(maxPerRoute);
        connectionManagerInstance
                .setValidateAfterInactivity(DEFAULT_CONN_INACTIVITY_VALIDATION_MS);
        return connectionManagerInstance;
    }

    /**
     * Configures the client for this instance: 75 s connect and read timeouts, up to 5 min to
     * lease a pooled connection, up to 3 retries after I/O errors, and the pool from
     * createPoolingHttpClientConnectionManager. tenantInfoProvider goes to the client, while the
     * pool uses the context field instead.
     */
    private DSMHttpClientWithProxy createHttpClient(ITenantInfoProvider tenantInfoProvider, Proxy proxy) throws SQLException  {
        DSMHttpClientWithProxy httpClientNew;
        RequestConfig requestConfigInstance = RequestConfig.custom()
                .setConnectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT)
                .setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_FROM_POOL_TIMEOUT)
                .build();

        // A null proxy selects the constructor without proxy settings; getScannerClient always
        // passes null here.
        if(proxy==null) {
            httpClientNew = new DSMHttpClientWithProxy(HTTPS_PROTOCOL,tenantInfoProvider);
        } else {
            httpClientNew = new DSMHttpClientWithProxy(proxy, HTTPS_PROTOCOL,tenantInfoProvider);
        }
        httpClientNew.setDefaultRequestConfig(requestConfigInstance);
        // The true flag lets the handler retry requests that were already fully sent, not only
        // those that failed before sending.
        httpClientNew.setRetryHandler(new DefaultHttpRequestRetryHandler(DEFAULT_MAX_RETRY_COUNT, true));
        httpClientNew.setConnectionManager(createPoolingHttpClientConnectionManager(context,DEFAULT_MAX_POOL_CONN_COUNT, DEFAULT_MAX_CONN_POOL_PER_HOST));

        return httpClientNew;
    }

    /**
     * The API calls below are left to subclasses, which can send through makeRequest and map error
     * statuses with mapErrorStatusToException.
     */
    public abstract void login() throws Exception;

    public abstract SmartCheckWebhook registerWebhook(String rs, String token, boolean sendDetail) throws Exception;

    public abstract void pingWebhook() throws Exception;

    public abstract List<SmartCheckRegistry> getRegistries() throws URISyntaxException, ValidationException,
            RegistryScannerConnectionException, IOException;

    public abstract List<SmartCheckRegistryImage> getImageScanResult() throws Exception;

    public abstract void unregisterWebhook() throws Exception;

    public abstract void updateWebhook(String url, boolean sendDetail, TNConnection connection) throws Exception;

    public abstract void logout() throws Exception;

    public abstract void checkPermission() throws RegistryScannerConnectionException, URISyntaxException,
            ValidationException;

    public abstract Optional<RegistryScannerSession> createSession();

    @Override
    public void close() {
        // Logout runs first because it still needs the open client. If logout throws,
        // httpClient.close() still runs and a warning is logged.
        try {
            if (httpClient != null) {
                try {
                    logout();
                } finally {
                    httpClient.close();
                }
            }
        } catch (Exception e) {
            // Any exception from logout or httpClient.close is logged by its message only and
            // swallowed, so close never throws an Exception.
            log.warn("Unable to close " + this.getClass().getSimpleName() + " exception: " + e.getMessage());
        }
    }

    /**
     * Retry policy for responses that do arrive: any status outside 2xx, 4xx included, is retried
     * after a fixed wait until the execution count reaches 3. It also holds static helpers for
     * classifying statuses and mapping them to exceptions.
     */
    public static class RegistryScannerServiceUnavailabeRetryStrategy implements ServiceUnavailableRetryStrategy {

        private static final Log LOGGER = LogFactory.getLog(RegistryScannerServiceUnavailabeRetryStrategy.class);

        private static final int SC_TOO_MANY_REQUESTS = 429;

        /**
         * Wait between retries, 60 000 ms, returned by getRetryInterval.
         */
        private static final long RETRY_INTERVAL = 60 * 1000;

        @Override
        public boolean retryRequest(HttpResponse response, int executionCount,
                                    HttpContext context) {
            final int responseStatusCode = response.getStatusLine().getStatusCode();

            boolean isNeedRetry = false;
            if(isSuccessfulRequest(responseStatusCode)){
                isNeedRetry = false;
            }
            else{
                // executionCount counts the attempts made so far: with 2 this returns true and
                // with 3 it returns false, so a failing request runs at most 3 times.
                isNeedRetry = (executionCount < DEFAULT_MAX_RETRY_COUNT);
            }
            return isNeedRetry;
        }

        @Override
        public long getRetryInterval() {
            return RETRY_INTERVAL;
        }

        /**
         * Accepts 200 through 299 only; for example 204 passes, while 300 and 304 fail, so
         * redirects count as failures here.
         */
        public static boolean isSuccessfulRequest(int statusCode)
        {
            return statusCode >=200 && statusCode < 300;
        }

        /**
         * Logs the action, status and body, then always throws; it never returns normally, and
         * even a 2xx status falls to the default branch. The action string affects only the 404
         * case.
         */
        public static void mapErrorStatusToException(String action, RegistryScannerResponse response) throws RegistryScannerConnectionException {
            LOGGER.warn(String.format("RegistryScanner %s failed. HttpStatusCode : %d ResponseBody : %s", action, response.getStatusCode(), response.getBodyStr()));

            // Each case picks a message key and an exception whose getRegistryScannerStatus names
            // the kind of failure; for example 401 gives status 3 and 403 gives 4.
            switch (response.getStatusCode()) {
                case 401:
                    Resource resource = new Resource(ContainerControlPluginConstants.NAMESPACE,
                            "error.RegistryScannerUnauthorized");
                    throw new RegistryScannerConnectionNotAuthorizedException(resource);
                case 403:
                    resource = new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerForbidden");
                    throw new RegistryScannerConnectionForbiddenException(resource);
                case 404:
                    // A 404 during login is read as a wrong scanner URL (status 5); for any other
                    // action it is a generic failure with status 2.
                    if ("login".equals(action)) {
                        resource = new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerIncorrectURL");
                        throw new RegistryScannerConnectionNotFoundException(resource);
                    } else {
                        resource = new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerGenericFailure");
                        throw new RegistryScannerConnectionException(resource);
                    }
                // 429 and 503 have distinct exception types, but both report status 13.
                case SC_TOO_MANY_REQUESTS :
                    resource = new Resource(ContainerControlPluginConstants.NAMESPACE,
                            "error.RegistryScannerTooManyRequests");
                    throw new RegistryScannerConnectionTooManyRequestsException(resource);
                case 503:
                    resource = new Resource(ContainerControlPluginConstants.NAMESPACE,
                            "error.RegistryScannerServiceUnavailable");
                    throw new RegistryScannerConnectionServiceUnavailableException(resource);
                case 400:
                    // A 400 carrying an x-api-notice header, matched case-insensitively, is
                    // reported as an incompatible API version whatever the body says.
                    Optional<Header> apiNotice = Arrays.stream(response.getHeaders()).filter(h -> h.getName().equalsIgnoreCase("x-api-notice")).findFirst();
                    if(apiNotice.isPresent()){
                        resource = new Resource(ContainerControlPluginConstants.NAMESPACE,
                                "error.RegistryScannerIncompatibleAPIVersion");
                        throw new RegistryScannerConnectionBadRequestException(resource);
                    }
                    // Otherwise a body containing both the unknown-authority certificate text and
                    // the failed HTTP request text yields status 10, though with the generic
                    // failure message key.
                    if(response.getBodyStr().indexOf("x509: certificate signed by unknown authority")>=0 && response.getBodyStr().indexOf("failed to perform HTTP request")>0){
                        resource = new Resource(ContainerControlPluginConstants.NAMESPACE,
                                "error.RegistryScannerGenericFailure");
                        throw new RegistryScannerInvalidManagerCertificateException(resource);
                    }
                    resource = new Resource(ContainerControlPluginConstants.NAMESPACE,
                            "error.RegistryScannerGenericFailure");
                    throw new RegistryScannerConnectionException(resource);
                case 301:
                case 302:
                case 307:
                    // Only the first Location header whose value passes isValidURL is used; when
                    // there is none, the message gets an empty URL argument.
                    Optional<Header> location = Arrays.stream(response.getHeaders()).filter(h -> h.getName().equalsIgnoreCase("location")).filter(h-> ValidationUtilities.isValidURL(h.getValue())).findFirst();
                    String url = location.isPresent() ? location.get().getValue() : "";
                    resource = new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerMovedURL", new Object[]{url});
                    throw new RegistryScannerConnectionRedirectException(resource);
                // Any other status, such as 500, gets the base exception with status 2.
                default:
                    resource = new Resource(ContainerControlPluginConstants.NAMESPACE,
                            "error.RegistryScannerGenericFailure");
                    throw new RegistryScannerConnectionException(resource);
            }

        }

    }

    /**
     * Buffered result of one request: body text, headers both as an array and as flattened text,
     * and the status code. A fresh instance holds empty strings and status 0, while headers stays
     * null until setHeaders is called.
     */
    public static class RegistryScannerResponse {
        private String bodyStr;
        private String headersStr;
        private int statusCode;

        public Header[] getHeaders() {
            return headers;
        }

        public void setHeaders(Header[] headers) {
            this.headers = headers;
        }

        private Header[] headers;

        public RegistryScannerResponse() {
            setBodyStr("");
            setHeadersStr("");
            setStatusCode(0);
        }

        public String getBodyStr() {
            return bodyStr;
        }

        public void setBodyStr(String bodyStr) {
            this.bodyStr = bodyStr;
        }

        public String getHeadersStr() {
            return headersStr;
        }

        public void setHeadersStr(String headersStr) {
            this.headersStr = headersStr;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    /**
     * Only SMART_CHECK yields a client, a SmartCheckClient with no proxy; any other type throws
     * UnsupportedDataTypeException.
     */
    public static RegistryScannerClient getScannerClient(ContainerControlPluginConstants.SCANNER_TYPE type, RegistryScanner registryScanner, ILimitedContext context) throws UnsupportedDataTypeException {
        if(type.equals(ContainerControlPluginConstants.SCANNER_TYPE.SMART_CHECK)) {
            return new SmartCheckClient(context, null, registryScanner);
        }
        throw new UnsupportedDataTypeException();
    }


    /**
     * Joins headers as "name : value" lines separated by single newlines, with no trailing
     * newline; headers A=1 and B=2 give the lines "A : 1" and "B : 2". Null or empty input gives
     * an empty string.
     */
    protected static String headersToString(Header[] headers) {
        if (headers == null || headers.length == 0) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (Header h : headers) {
            if (builder.length() != 0) {
                builder.append("\n");
            }
            builder.append(h.getName());
            builder.append(" : ");
            builder.append(h.getValue());
        }
        return builder.toString();
    }

    /**
     * Sends the request and buffers the whole response. A non-2xx status is returned, not thrown,
     * so the caller must check getStatusCode. Only I/O failures throw here, each mapped to a
     * subtype with its own status.
     */
    protected RegistryScannerResponse makeRequest(HttpUriRequest request)
            throws RegistryScannerConnectionException {
        RegistryScannerResponse scResponse = new RegistryScannerResponse();
        HttpResponse response = null;
        try {
            response = this.httpClient.execute(request);
            // A response without an entity keeps the empty body set by the constructor.
            if (response.getEntity() != null) {
                // UTF-8 applies only when the response declares no charset of its own.
                scResponse.setBodyStr(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));

            }
            scResponse.setStatusCode(response.getStatusLine().getStatusCode());
            scResponse.setHeadersStr(headersToString(response.getAllHeaders()));
            // The raw headers are kept for mapErrorStatusToException, which looks up x-api-notice
            // and Location in them.
            scResponse.setHeaders(response.getAllHeaders());
            // Makes sure the entity stream is fully read and closed so the connection can return
            // to the pool; a null entity is ignored.
            EntityUtils.consume(response.getEntity());
            return scResponse;

        } catch (UnknownHostException e) {
            // Unknown hosts map to status 6. The narrower catches must stay above the IOException
            // catch, because each of these types extends IOException.
            throw new RegistryScannerUnknownHostException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerGenericFailure"), e);
        } catch (javax.net.ssl.SSLException e) {
            // An SSLException caused by a CertificateException gets the invalid-certificate
            // message; both branches report status 9.
            if (e.getCause() instanceof CertificateException) {
                throw new RegistryScannerSSLException(new Resource(ContainerControlPluginConstants.NAMESPACE,
                        "error.RegistryScannerInvalidCertificate"), e);
            } else {
                throw new RegistryScannerSSLException(
                        new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerGenericFailure"),
                        e);
            }
        } catch (java.net.ConnectException e) {
            // A refused connection maps to status 8.
            throw new RegistryScannerConnectionRefusedException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerGenericFailure"), e);
        } catch (InterruptedIOException e) {
            // Timeouts arrive here, since SocketTimeoutException extends InterruptedIOException;
            // they map to status 7.
            throw new RegistryScannerInterruptedIOException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerGenericFailure"), e);
        } catch (IOException e) {
            // Any other I/O failure gets the base exception with status 2.
            throw new RegistryScannerConnectionException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.RegistryScannerGenericFailure"), e);
        }
    }

}
