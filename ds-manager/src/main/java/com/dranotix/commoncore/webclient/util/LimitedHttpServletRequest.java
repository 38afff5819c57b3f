package com.dranotix.commoncore.webclient.util;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The request as a servlet sees it before the user is authenticated: the body of a multipart
 * upload is not read yet, so only the query string and url-encoded form fields are available
 * (getNonMultiPartParameter). After authentication the servlet reads the whole request into an
 * AdvancedHttpServletRequest.
 */
public class LimitedHttpServletRequest {

    protected final HttpServletRequest request;

    public LimitedHttpServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRawRequest() {
        return request;
    }

    /**
     * @return the parameter from the query string or a url-encoded body, or null; a multipart body
     *         is not read
     */
    public String getNonMultiPartParameter(String name) {
        if (isMultipart()) {
            return getQueryParameter(name);
        }
        return request.getParameter(name);
    }

    /**
     * @return the first value of the parameter in the query string, decoded, or null
     */
    protected String getQueryParameter(String name) {
        String query = request.getQueryString();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private String decode(String s) {
        try {
            String encoding = request.getCharacterEncoding();
            return java.net.URLDecoder.decode(s, encoding == null ? "UTF-8" : encoding);
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public boolean isMultipart() {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    /** The URL the client asked for, without the query string. */
    public String getRequestURL() {
        StringBuffer url = request.getRequestURL();
        return url == null ? "" : url.toString();
    }

    public String getQueryString() {
        return request.getQueryString();
    }

    public String getRequestURI() {
        return request.getRequestURI();
    }

    public Cookie[] getCookies() {
        return request.getCookies();
    }

    public String getScheme() {
        return request.getScheme();
    }

    public boolean isSecure() {
        return request.isSecure();
    }

    public String getServerName() {
        return request.getServerName();
    }

    public int getServerPort() {
        return request.getServerPort();
    }

    public String getRemoteHost() {
        return request.getRemoteHost();
    }

    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    public String getUserAgent() {
        return request.getHeader("User-Agent");
    }

    /**
     * @return true for Internet Explorer, which needs other download headers
     */
    public boolean isMSIE() {
        String agent = getUserAgent();
        return agent != null && (agent.contains("MSIE") || agent.contains("Trident/"));
    }

    public boolean isGet() {
        return "GET".equalsIgnoreCase(request.getMethod());
    }

    /**
     * @return true when a form was posted back to the page
     */
    public boolean isPostback() {
        return "POST".equalsIgnoreCase(request.getMethod());
    }

    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    /**
     * @return the parameter, trimmed, or "" when it is absent
     */
    public String getParameterAsString(String name) {
        String value = getParameter(name);
        return value == null ? "" : value.trim();
    }

    public boolean isParameterNull(String name) {
        return getParameter(name) == null;
    }

    /**
     * @return the parameter as a number, or null when it is absent or not a number
     */
    public Integer getParameterAsInteger(String name) {
        String value = getParameter(name);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap() {
        return request.getParameterMap();
    }

    /**
     * The parameter as this request knows it; subclasses add multipart fields.
     */
    protected String getParameter(String name) {
        return getNonMultiPartParameter(name);
    }
}
