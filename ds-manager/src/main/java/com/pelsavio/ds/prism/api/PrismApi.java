package com.pelsavio.ds.prism.api;

import com.pelsavio.ds.prism.ApiClient;
import com.pelsavio.ds.prism.ApiException;
import com.pelsavio.ds.prism.model.IngestRequest;
import com.pelsavio.ds.prism.model.IngestResponse;
import com.pelsavio.ds.prism.model.TokenRequest;
import com.pelsavio.ds.prism.model.TokenResponse;

/**
 * The DS-Prism operations: check the connection, register or refresh to get JWT tokens, and
 * ingest a batch of telemetry events. Every call carries the API key.
 */
public class PrismApi {
    private ApiClient apiClient;

    public PrismApi() {
        this(new ApiClient());
    }

    public PrismApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Succeeds when the endpoint accepts the API key.
     */
    public void testConnection(String apiKey) throws ApiException {
        requireApiKey(apiKey);
        apiClient.invokeAPI("/test", "GET", apiKey, null, null);
    }

    public TokenResponse register(String apiKey, TokenRequest tokenRequest) throws ApiException {
        requireApiKey(apiKey);
        return apiClient.invokeAPI("/register", "POST", apiKey, tokenRequest, TokenResponse.class);
    }

    /**
     * Needs the refresh token as the bearer token of the client.
     */
    public TokenResponse refresh(String apiKey, TokenRequest tokenRequest) throws ApiException {
        requireApiKey(apiKey);
        return apiClient.invokeAPI("/refresh", "POST", apiKey, tokenRequest, TokenResponse.class);
    }

    /**
     * Needs the auth token as the bearer token of the client.
     */
    public IngestResponse ingest(String apiKey, IngestRequest ingestRequest) throws ApiException {
        requireApiKey(apiKey);
        IngestResponse response = apiClient.invokeAPI("/ingest", "POST", apiKey, ingestRequest, IngestResponse.class);
        if (response == null || response.getStream() == null) {
            throw new ApiException(200, "DS-Prism ingest reply has no stream", null);
        }
        return response;
    }

    private static void requireApiKey(String apiKey) throws ApiException {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new ApiException(400, "Missing the required API key", null);
        }
    }
}
