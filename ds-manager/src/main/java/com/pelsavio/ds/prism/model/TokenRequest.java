package com.pelsavio.ds.prism.model;

/**
 * Register and refresh body: the product description encrypted with DS-Prism's public key,
 * Base64 encoded.
 */
public class TokenRequest {
    private String tokenRequest;

    public String getTokenRequest() {
        return tokenRequest;
    }

    public void setTokenRequest(String tokenRequest) {
        this.tokenRequest = tokenRequest;
    }
}
