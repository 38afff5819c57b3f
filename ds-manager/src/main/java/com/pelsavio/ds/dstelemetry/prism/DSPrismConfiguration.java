package com.pelsavio.ds.dstelemetry.prism;

/**
 * Holds the settings initialize requires. Each of the three values must be non-empty, or
 * initialize throws DSTelemetryException.
 */
public class DSPrismConfiguration {

    // Api Key associated with the telemetry service
    private String apikey;
    // Endpoint for publishing telemetry data
    private String urlEndpoint;
    // Public key for encrypting an Access Token
    private String publicKey;

    public DSPrismConfiguration(String apikey,
            String urlEndpoint, String publicKey) {
        this.apikey = apikey;
        this.urlEndpoint = urlEndpoint;
        this.publicKey = publicKey;
    }

    public String getApikey() {
        return apikey;
    }

    public String getUrlEndpoint() {
        return urlEndpoint;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
