/*
 * Checks whether the threat intelligence service accepts a company and token. testTicConnection
 * builds a GET for the connection-test path and adds a bearer token and the company header. It
 * sends the request through an HTTP client, with or without the configured proxy, whose https
 * certificates are checked by the manager's trust manager. Any status outside 200–299 becomes a
 * TICResponseException.
 */
package com.pelsavio.manager.core.tic;

import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Calls of the threat intelligence service of managed detection and response.
 */
public final class TICClient {
    private static final Log log = LogFactory.getLog(TICClient.class);

    static final String PATH_TEST = "api/connection";
    static final String COMPANY_HEADER = "Company-Id";
    /**
     * 30 000 ms, applied separately to connecting and to waiting for data on the socket.
     */
    static final int TIMEOUT_MS = 30 * 1000;

    private TICClient() {
    }

    /**
     * Asks the service whether it accepts the company and token.
     *
     * @throws TICResponseException when the service refuses
     * @throws IOException when it cannot be reached, such as an {@link javax.net.ssl.SSLHandshakeException}
     *             whose cause names a certificate the manager does not trust
     */
    public static void testTicConnection(ILimitedContext context, TNSession session, TICAPIConfig config)
            throws TICResponseException, IOException, SQLException {
        // The slash matters because URI.resolve replaces the last path segment. With base path
        // /tic the result is /api/connection, while with /tic/ it is /tic/api/connection.
        String base = config.GetServerURL().endsWith("/") ? config.GetServerURL() : config.GetServerURL() + "/";
        HttpGet request = new HttpGet(URI.create(base).resolve(PATH_TEST));
        request.setHeader("Authorization", "Bearer " + config.getServiceToken());
        request.setHeader(COMPANY_HEADER, config.getCompanyGUID());
        // try-with-resources closes the client on success and on failure alike.
        try (DSMHttpClientWithProxy httpClient = config.getProxy() == null ? new DSMHttpClientWithProxy("https", session)
                : new DSMHttpClientWithProxy(config.getProxy(), "https", session)) {
            httpClient.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
            // Only the http and https schemes are registered. https connections get their socket
            // factory from a trust manager built on the given context.
            httpClient.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new DSMTrustManager(context).getSSLConnectionFactory())
                    .build()));
            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read whatever the status, and a missing entity reads as an empty string,
            // so the debug log always has text.
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            if (status < 200 || status >= 300) {
                log.debug("Threat intelligence service " + request.getURI() + " answered " + status + ": " + body);
                throw new TICResponseException(status, response.getStatusLine().getReasonPhrase());
            }
        }
    }
}
