package com.pelsavio.ds.comms.http.legacy;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request that the manager sends to an agent: request line, header parameters and a body. The
 * no-argument form is a POST of a protocol message to "/" over HTTP/1.1; the caller sets the
 * content.
 */
public class HttpRequest {
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";

    private static final String DEFAULT_METHOD = "POST";
    private static final String DEFAULT_URL = "/";
    private static final String DEFAULT_VERSION = "HTTP/1.1";

    private String method;
    private String url;
    private String version;
    /**
     * Header parameters in the order they were set. Names keep their case; lookups ignore it.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private byte[] content = new byte[0];
    private String contentType;

    public HttpRequest() {
        this(DEFAULT_METHOD, DEFAULT_URL, DEFAULT_VERSION);
    }

    public HttpRequest(String method, String url, String version) {
        this.method = method;
        this.url = url;
        this.version = version;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets a header parameter, replacing any earlier value under the same name in any case.
     */
    public void setParameter(String name, String value) {
        String existing = findName(name);
        if (existing != null) {
            parameters.remove(existing);
        }
        parameters.put(name, value);
    }

    public String getParameter(String name) {
        String existing = findName(name);
        return existing != null ? parameters.get(existing) : null;
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The body as text; it is stored as UTF-8. Null gives an empty body.
     */
    public void setContent(String content) {
        this.content = content != null ? content.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    public void setContent(String content, String contentType) {
        setContent(content);
        setContentType(contentType);
    }

    public void setContent(byte[] content) {
        this.content = content != null ? content.clone() : new byte[0];
    }

    public String getContent() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public byte[] getContentBytes() {
        return content.clone();
    }

    /**
     * Writes the Content-Type (when one is set) and Content-Length parameters for the current
     * body.
     */
    public void addContentHeaders() {
        if (contentType != null) {
            setParameter(CONTENT_TYPE, contentType);
        }
        setParameter(CONTENT_LENGTH, String.valueOf(content.length));
    }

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
        return method + " " + url + " " + version + " parameters=" + parameters + " contentLength=" + content.length;
    }
}
