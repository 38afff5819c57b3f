package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The session the scanner opens on login: its ID (for the logout call), the bearer token of the
 * later calls and when it expires.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartCheckCreateSessionResponse {

    @JsonProperty("id")
    private String id;

    @JsonProperty("token")
    private String token;

    @JsonProperty("expires")
    private String expires;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }
}
