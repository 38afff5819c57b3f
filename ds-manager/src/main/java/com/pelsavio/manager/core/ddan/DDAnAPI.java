package com.pelsavio.manager.core.ddan;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.util.DSMHttpClientWithProxy;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import com.google.gson.JsonObject;

/**
 * A client of an analyzer service (an analyzer or a control manager that shares its suspicious
 * objects): tests the connection, registers and unregisters the manager as a product that
 * submits samples, and reads the suspicious object list. The service is identified by its base
 * address; every request carries the API key. Use it for one sequence of calls, then drop it.
 */
public class DDAnAPI {
    private static final Log log = LogFactory.getLog(DDAnAPI.class);

    static final String API_KEY_HEADER = "Api-Key";
    static final String PRODUCT_NAME = "Manager";
    static final String PATH_TEST = "api/connection";
    static final String PATH_REGISTER = "api/products/register";
    static final String PATH_UNREGISTER = "api/products/unregister";
    static final String PATH_SUSPICIOUS_OBJECTS = "api/suspicious-objects";

    private final URI baseURI;
    private final String apiKey;
    private final DSMHttpClientWithProxy httpClient;

    DDAnAPI(String url, String apiKey, DSMHttpClientWithProxy httpClient) {
        this.baseURI = URI.create(url.endsWith("/") ? url : url + "/");
        this.apiKey = apiKey;
        this.httpClient = httpClient;
    }

    public URI getBaseURI() {
        return baseURI;
    }

    /**
     * @throws DDAnClientException when the service cannot be reached; a certificate the manager
     *             does not trust is the cause's cause
     * @throws DDAnResponseException when the service refuses
     */
    public void testConnection() throws DDAnClientException, DDAnResponseException {
        execute(new HttpGet(baseURI.resolve(PATH_TEST)));
    }

    public void register() throws DDAnClientException, DDAnResponseException {
        execute(post(PATH_REGISTER, productDescription()));
    }

    public void unregister() throws DDAnClientException, DDAnResponseException {
        execute(post(PATH_UNREGISTER, productDescription()));
    }

    /**
     * The suspicious objects the service publishes, as the JSON it sends.
     */
    public String getSuspiciousObjects() throws DDAnClientException, DDAnResponseException {
        return execute(new HttpGet(baseURI.resolve(PATH_SUSPICIOUS_OBJECTS)));
    }

    private JsonObject productDescription() {
        JsonObject product = new JsonObject();
        product.addProperty("productName", PRODUCT_NAME);
        product.addProperty("hostname", ManagerGlobals.getManagerHostname());
        product.addProperty("port", ManagerGlobals.getManagerPort());
        return product;
    }

    private HttpPost post(String path, JsonObject body) {
        HttpPost post = new HttpPost(baseURI.resolve(path));
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return post;
    }

    private String execute(HttpRequestBase request) throws DDAnClientException, DDAnResponseException {
        request.setHeader(API_KEY_HEADER, apiKey);
        try {
            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            if (status < 200 || status >= 300) {
                log.debug("Analyzer service " + request.getURI() + " answered " + status + ": " + body);
                throw new DDAnResponseException(status, response.getStatusLine().getReasonPhrase());
            }
            return body;
        } catch (IOException e) {
            throw new DDAnClientException("Failed to reach " + request.getURI(), e);
        } finally {
            request.releaseConnection();
        }
    }
}
