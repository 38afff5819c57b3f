/*
 * Holds an agent's reply as a parsed status line, header parameters and a text body; nothing here
 * reads or writes the wire. Parameters keep insertion order and are looked up by name ignoring
 * case. The body stays null until setContent is called.
 */
package com.pelsavio.ds.comms.http.legacy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An agent's reply to an {@link HttpRequest}: status line, header parameters and the body as
 * text.
 */
public class HttpResponse {
    private final String version;
    private final int responseCode;
    private final String responseMessage;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String content;

    public HttpResponse(String version, int responseCode, String responseMessage) {
        this.version = version;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public String getVersion() {
        return version;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        // The lower bound is inclusive and the upper exclusive: 200 and 299 pass, while 199 and
        // 300 fail, so a 3xx reply counts as unsuccessful.
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * Sets a header parameter, replacing any earlier value under the same name in any case.
     */
    public void setParameter(String name, String value) {
        String existing = findName(name);
        if (existing != null) {
            // Removing first lets the new name's case win and moves the entry to the end. Setting
            // "content-type" and then "Content-Type" leaves one entry, keyed "Content-Type".
            parameters.remove(existing);
        }
        parameters.put(name, value);
    }

    public String getParameter(String name) {
        String existing = findName(name);
        return existing != null ? parameters.get(existing) : null;
    }

    /**
     * A read-only view, so later setParameter calls show through it.
     */
    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * A linear scan that returns the stored spelling of the first name equal to the argument
     * ignoring case, or null.
     */
    private String findName(String name) {
        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return version + " " + responseCode + " " + responseMessage + " parameters=" + parameters
                + " contentLength=" + (content != null ? content.length() : 0);
    }
}
