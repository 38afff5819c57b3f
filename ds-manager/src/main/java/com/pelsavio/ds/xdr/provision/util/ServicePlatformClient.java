/*
 * Sends device provisioning calls to a service platform over HTTP. Registration is a JSON POST
 * authorized by a bearer JWT. A GET, DELETE or PUT on one device's resource goes through a client
 * built from an X509 certificate and private key. Each public method joins the base URL to a path
 * with getSlash, builds the request, optionally debug-logs it, and hands it to execute, which
 * sends it and closes the client. Proxy and timeout settings pass unchanged to ClientUtils when
 * the client is built.
 */
package com.pelsavio.ds.xdr.provision.util;

import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build and send provisioning requests. Each call gets its own client from
 * ClientUtils; the answer is read into memory and the client closed before the response is
 * returned.
 */
public class ServicePlatformClient
{

    private static Logger log = LoggerFactory.getLogger(ServicePlatformClient.class);

    /**
     * Relative to the base URL; getSlash supplies the separating slash when joining.
     */
    public static final String REGISTRATION_PATH = "internal/v1/direct/uic/internal/provisioning/devices";
    /**
     * MessageFormat pattern where {0} takes the device product id and {1} the device id, e.g.
     * product "p1" and device "d7" give ".../devices/p1/d7". UPDATE_PATH holds the same pattern.
     */
    public static final String DESCRIPTION_PATH = "internal/v1/direct/uic/internal/provisioning/devices/{0}/{1}";
    public static final String UPDATE_PATH = "internal/v1/direct/uic/internal/provisioning/devices/{0}/{1}";

    /**
     * Overload for callers without proxy or timeout settings; it passes null for both to the full
     * version.
     */
    public static HttpResponse doPostRegistration(String url, String jwt,
                                                  String requestBody) throws IOException
    {

        return doPostRegistration(url, jwt, requestBody, null, null);
    }

    /**
     * @param jwt         jwt for authorization
     * @param requestBody post body
     */
    public static HttpResponse doPostRegistration(String baseUrl, String jwt,
                                                  String requestBody, ProxyConfiguration proxyConfig,
                                                  Integer timeoutMilliseconds) throws IOException
    {
        String requestUrl = baseUrl + getSlash(baseUrl) + REGISTRATION_PATH;
        CloseableHttpClient httpclient = null;
        HttpPost httpPost = null;
        httpclient = ClientUtils.getRegistrationClient(proxyConfig, timeoutMilliseconds);
        httpPost = new HttpPost(requestUrl);

        httpPost.setHeader(new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.toString()));
        // The token is sent exactly as given, only prefixed with "Bearer ".
        httpPost.setHeader(new BasicHeader("Authorization", "Bearer " + jwt));
        StringEntity stringEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        stringEntity.setContentType(ContentType.APPLICATION_JSON.toString());

        httpPost.setEntity(stringEntity);

        // A StringEntity is repeatable, so reading its text here for the log leaves the body
        // intact for sending. It is read even when debug logging is off.
        String content = EntityUtils.toString(stringEntity);
        if (log.isDebugEnabled())
        {
            Header[] headers = httpPost.getAllHeaders();
            log.debug(httpPost.toString());
            for (Header h : headers)
            {
                // keep the bearer token out of the log
                if ("Authorization".equalsIgnoreCase(h.getName()))
                {
                    log.debug(h.getName() + ": ***");
                    continue;
                }
                log.debug(h.getName() + ": " + h.getValue());
            }
            log.debug(content);

        }
        return execute(httpclient, httpPost);

    }

    public static HttpResponse doGetDescription(String baseUrl, String deviceProductId, String deviceId, X509Certificate cert, PrivateKey privateKey, ProxyConfiguration proxyConfig, Integer timeoutMilliseconds) throws IOException
    {
        // MessageFormat inserts the ids into the path as plain text, without URL encoding.
        String requestUrl = baseUrl + getSlash(baseUrl) + MessageFormat.format(DESCRIPTION_PATH, deviceProductId,deviceId);
        CloseableHttpClient httpclient = null;
        HttpGet httpGet= null;
        httpclient = ClientUtils.getUICClient(cert, privateKey, null, proxyConfig, timeoutMilliseconds);
        // A null client becomes an IOException naming the URL, so callers handle one failure type.
        if (httpclient == null)
        {
            throw new IOException("Could not create the client for " + requestUrl);
        }
        httpGet = new HttpGet(requestUrl);
        if (log.isDebugEnabled())
        {
            log.debug(httpGet.toString());
        }
        return execute(httpclient, httpGet);
    }


    public static HttpResponse doDeleteRegistration(String baseUrl, String deviceProductId, String deviceId, X509Certificate cert, PrivateKey privateKey, ProxyConfiguration proxyConfig, Integer timeoutMilliseconds) throws IOException
    {
        // Targets the same device path as the description GET; only the HTTP method differs.
        String requestUrl = baseUrl + getSlash(baseUrl) + MessageFormat.format(DESCRIPTION_PATH, deviceProductId,deviceId);
        CloseableHttpClient httpclient = null;
        HttpDelete httpDelete= null;
        httpclient = ClientUtils.getUICClient(cert, privateKey, null, proxyConfig, timeoutMilliseconds);
        if (httpclient == null)
        {
            throw new IOException("Could not create the client for " + requestUrl);
        }
        httpDelete = new HttpDelete(requestUrl);
        if (log.isDebugEnabled())
        {
            log.debug(httpDelete.toString());
        }
        return execute(httpclient, httpDelete);
    }

    /**
     * Sends the request, reads the answer's body into memory and closes the client with its
     * connections.
     */
    private static HttpResponse execute(CloseableHttpClient httpclient, HttpUriRequest request) throws IOException
    {
        // Try-with-resources closes the client whether the call returns or throws, so no
        // connection outlives this method.
        try (CloseableHttpClient client = httpclient)
        {
            HttpResponse res = client.execute(request);
            if (res.getEntity() != null)
            {
                // Buffering copies the body into memory so callers can still read it after the
                // client and its connections are closed on return. A response without an entity is
                // returned as it came.
                res.setEntity(new BufferedHttpEntity(res.getEntity()));
            }
            return res;
        }
    }

    private static String getSlash(String url)
    {
        String slash = "/";
        // Returns "" when the URL already ends in "/" and "/" otherwise, so the joined URL never
        // doubles or drops the separator. A null URL throws NullPointerException here.
        if (url.endsWith("/"))
        {
            return "";
        }
        return slash;
    }

    public static HttpResponse doUpdate(String baseUrl, String deviceProductId, String deviceId,
                                        X509Certificate cert, PrivateKey privateKey,
                                        String requestBody, ProxyConfiguration proxyConfig,
                                        Integer timeoutMilliseconds) throws IOException
    {
        // A PUT with a JSON body to the same device path that the GET and DELETE methods use.
        String requestUrl = baseUrl + getSlash(baseUrl) + MessageFormat.format(DESCRIPTION_PATH, deviceProductId,deviceId);
        CloseableHttpClient httpclient = null;
        HttpPut httpPut = null;
        httpclient = ClientUtils.getUICClient(cert, privateKey, null,
                                              proxyConfig, timeoutMilliseconds);
        if (httpclient == null)
        {
            throw new IOException("Could not create the client for " + requestUrl);
        }
        httpPut = new HttpPut(requestUrl);
        StringEntity stringEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        stringEntity.setContentType("application/json");
        httpPut.setEntity(stringEntity);
        // Read only for the debug log below; the repeatable entity is still sent in full.
        String content = EntityUtils.toString(stringEntity);
        if (log.isDebugEnabled())
        {
            Header[] headers = httpPut.getAllHeaders();
            log.debug(httpPut.toString());
            for (Header h : headers)
            {
                // Unlike the registration log, headers are printed without masking; this request
                // sets no headers of its own.
                log.debug(h.getName() + ": " + h.getValue());
            }
            log.debug(content);
        }
        // Sending, buffering and closing all happen in execute, as for the other requests.
        return execute(httpclient, httpPut);
    }
}
