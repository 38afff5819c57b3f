package com.pelsavio.ds.containercontrol.registryscanner.api.objects;

/**
 * A logged-in session with a registry scanner, as the client hands it out: where the scanner is,
 * the session ID and token, and when the session expires.
 */
public class RegistryScannerSession {

    private String url;
    private String sessionId;
    private String token;
    private String expires;

    public RegistryScannerSession withUrl(String url) {
        this.url = url;
        return this;
    }

    public RegistryScannerSession withSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public RegistryScannerSession withToken(String token) {
        this.token = token;
        return this;
    }

    public RegistryScannerSession withExpires(String expires) {
        this.expires = expires;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public String getExpires() {
        return expires;
    }
}
