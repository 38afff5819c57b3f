/*
 * Sends single HTTPS requests to an NSX manager and returns their status and body, or throws. get,
 * post, put and delete build the URL from the address and port, and all of them go through send.
 * send adds basic authentication, timeouts and a socket factory from DSMTrustManager, then maps
 * the status: 401 or 403 to FailedLoginException, 404 to NSXObjectNotFoundException or a plain
 * answer, and any other status of 400 or more to NSXErrorResponseException with errors from the
 * injected ErrorParser. The two request classes differ only in the parser and the content type
 * they use.
 */
package com.dranotix.manager.core.virtualization.vmware;

import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXErrorResponseException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXObjectNotFoundException;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The HTTPS client both NSX requests use: basic authentication with the NSX account, the
 * server's certificate checked by the manager's trusted certificates (DSMTrustManager), and the
 * answers turned into the exceptions INSXRequest names.
 */
class NSXRestClient
{
    private static final Log log = LogFactory.getLog(NSXRestClient.class);

    /** Connect and read timeout, ms. */
    static final int TIMEOUT_MS = 60_000;

    /** One answer: its status and body. */
    static final class Answer
    {
        /**
         * HTTP status code: below 400, or 404 from the calls that accept a missing resource.
         */
        final int status;
        /**
         * The whole body as UTF-8 text; empty when the answer had no entity.
         */
        final String body;

        Answer(int status, String body)
        {
            this.status = status;
            this.body = body;
        }
    }

    /** Turns an error answer's body into the errors it reports (format of the NSX type). */
    interface ErrorParser
    {
        /**
         * Receives the raw body of every answer with a status of 400 or more, other than 401, 403
         * and 404.
         */
        List<INSXRequest.NSXError> parse(String body);
    }

    private final String address;
    private final int port;
    private final String account;
    private final String password;
    /**
     * May be null, in which case error answers carry an empty error list.
     */
    private final ErrorParser errorParser;

    NSXRestClient(String address, int port, String account, String password, ErrorParser errorParser)
    {
        this.address = address;
        this.port = port;
        this.account = account;
        this.password = password;
        this.errorParser = errorParser;
    }

    String getAddress()
    {
        return address;
    }

    int getPort()
    {
        return port;
    }

    /** https://address:port, with an IPv6 address in brackets. */
    String baseUrl()
    {
        String host = address.contains(":") && !address.startsWith("[") ? "[" + address + "]" : address;
        return "https://" + host + ":" + port;
    }

    Answer get(String path, String accept, ILimitedContext context) throws Exception
    {
        HttpGet get = new HttpGet(baseUrl() + path);
        get.setHeader("Accept", accept);
        return send(get, context, false);
    }

    /** A GET whose 404 is an answer (status 404), not an exception. */
    Answer getAllowingMissing(String path, String accept, ILimitedContext context) throws Exception
    {
        HttpGet get = new HttpGet(baseUrl() + path);
        get.setHeader("Accept", accept);
        return send(get, context, true);
    }

    Answer post(String path, String contentType, String body, ILimitedContext context) throws Exception
    {
        return sendWithBody(new HttpPost(baseUrl() + path), contentType, body, context);
    }

    Answer put(String path, String contentType, String body, ILimitedContext context) throws Exception
    {
        return sendWithBody(new HttpPut(baseUrl() + path), contentType, body, context);
    }

    /** Deletes; an object already gone (404) is not an error. */
    Answer delete(String path, ILimitedContext context) throws Exception
    {
        // A 404 is returned as an answer, so removing something already removed returns normally.
        return send(new HttpDelete(baseUrl() + path), context, true);
    }

    private Answer sendWithBody(HttpEntityEnclosingRequestBase request, String contentType, String body, ILimitedContext context)
                    throws Exception
    {
        if (body != null)
        {
            // A null body sends no entity; the content type names UTF-8 as the charset.
            request.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
        }
        // Answers are asked for in the same format as the body.
        request.setHeader("Accept", contentType);
        return send(request, context, false);
    }

    private Answer send(HttpRequestBase request, ILimitedContext context, boolean missingIsAnswer) throws Exception
    {
        String credentials = account + ":" + password;
        // Credentials are sent up front with every request, not after a challenge.
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        // The same limit bounds the connect, each socket read and the wait for a pooled
        // connection.
        request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS)
                        .setConnectionRequestTimeout(TIMEOUT_MS).build());
        // Only https is registered, so no plain http connection can be opened; the factory from
        // DSMTrustManager decides which server certificates are accepted.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("https", new DSMTrustManager(context).getSSLConnectionFactory()).build();
        // A new client with its own single-connection manager is built for each request and closed
        // together with the response, so nothing is shared between calls or threads.
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(registry)).build();
                        CloseableHttpResponse response = client.execute(request))
        {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read in full before the status is checked, so 404 answers and the error
            // parser both get it.
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (log.isDebugEnabled())
            {
                log.debug(request.getMethod() + " " + request.getURI().getPath() + " -> " + status);
            }
            // Refused credentials surface as FailedLoginException, never as an NSX exception code.
            if (status == 401 || status == 403)
            {
                throw new FailedLoginException("NSX manager " + address + " refused the account " + account + " (HTTP " + status + ")");
            }
            if (status == 404)
            {
                if (missingIsAnswer)
                {
                    return new Answer(status, body);
                }
                throw new NSXObjectNotFoundException(request.getMethod() + " " + request.getURI().getPath() + ": not found");
            }
            // Any status of 400 or more left at this point, such as 409 or 500, becomes
            // NSXErrorResponseException; the parsed errors are added to the message and kept on
            // the exception. Statuses below 400 are returned as answers.
            if (status >= 400)
            {
                List<INSXRequest.NSXError> errors = errorParser == null ? new ArrayList<>() : errorParser.parse(body);
                throw new NSXErrorResponseException(status, request.getMethod() + " " + request.getURI().getPath() + ": HTTP " + status
                                + (errors.isEmpty() ? "" : " " + errors), errors);
            }
            return new Answer(status, body);
        }
        catch (SSLException ex)
        {
            // SSLException is caught before IOException, its superclass. A certificate refusal
            // found among its causes is thrown on its own, so callers can tell it apart from other
            // TLS failures.
            CertificateException certificateException = findCertificateException(ex);
            if (certificateException != null)
            {
                throw certificateException;
            }
            throw new NSXException(NSXException.CONNECTION_FAILED, "TLS connection to " + address + ":" + port + " failed: " + ex.getMessage(), ex);
        }
        catch (IOException ex)
        {
            // Any other I/O failure, such as a refused connection, an unknown host or a timeout,
            // becomes CONNECTION_FAILED with the cause kept.
            throw new NSXException(NSXException.CONNECTION_FAILED, "Could not reach " + address + ":" + port + ": " + ex.getMessage(), ex);
        }
    }

    /** The certificate refusal under an SSL failure, if it is one. */
    static CertificateException findCertificateException(Throwable ex)
    {
        // Walks the cause chain starting with the exception itself: an SSLHandshakeException
        // caused by a CertificateException returns the latter, and null comes back when the chain
        // holds none.
        for (Throwable t = ex; t != null; t = t.getCause())
        {
            if (t instanceof CertificateException)
            {
                return (CertificateException) t;
            }
            if (t.getCause() == t)
            {
                break;
            }
        }
        return null;
    }
}
