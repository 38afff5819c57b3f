package com.pelsavio.ds.prism;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * HTTP client of the DS-Prism telemetry service: the base path, the headers sent with every call
 * and the JAX-RS client that carries them. Bodies are JSON.
 */
public class ApiClient {
    public static final String API_KEY_HEADER = "x-api-key";

    private static final Gson GSON = new Gson();

    private String basePath = "";
    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();
    private Client httpClient;

    public String getBasePath() {
        return basePath;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * Sets a header for every later call; an existing value under the same name is replaced.
     */
    public ApiClient addDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value);
        return this;
    }

    public Client getHttpClient() {
        if (httpClient == null) {
            httpClient = ClientBuilder.newClient();
        }
        return httpClient;
    }

    public ApiClient setHttpClient(Client httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    /**
     * Sends one call and maps the JSON reply to returnType (no body is read when it is null).
     *
     * @throws ApiException for a status outside 2xx or an unreadable reply
     */
    public <T> T invokeAPI(String path, String method, String apiKey, Object body, Class<T> returnType)
            throws ApiException {
        String url = basePath.endsWith("/") && path.startsWith("/") ? basePath + path.substring(1) : basePath + path;
        Invocation.Builder request = getHttpClient().target(url).request(MediaType.APPLICATION_JSON_TYPE);
        for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
            if (!"Content-Type".equalsIgnoreCase(header.getKey())) {
                request.header(header.getKey(), header.getValue());
            }
        }
        if (apiKey != null) {
            request.header(API_KEY_HEADER, apiKey);
        }

        Response response = body != null
                ? request.method(method, Entity.entity(GSON.toJson(body), MediaType.APPLICATION_JSON_TYPE))
                : request.method(method);
        try {
            String responseBody = response.hasEntity() ? response.readEntity(String.class) : null;
            int status = response.getStatus();
            if (status < 200 || status >= 300) {
                throw new ApiException(status, "DS-Prism " + method + " " + path + " returned " + status, responseBody);
            }
            if (returnType == null || responseBody == null || responseBody.isEmpty()) {
                return null;
            }
            return GSON.fromJson(responseBody, returnType);
        } catch (JsonParseException e) {
            throw new ApiException("Unreadable DS-Prism reply to " + method + " " + path, e);
        } finally {
            response.close();
        }
    }
}
