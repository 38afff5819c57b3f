/*
 * Gson fills it from the register or refresh reply by field name, leaving a missing key null; an
 * empty reply yields no object at all.
 */
package com.pelsavio.ds.prism.model;

/**
 * The JWT pair DS-Prism returns on register and refresh.
 */
public class TokenResponse {
    private String authToken;
    private String refreshToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
