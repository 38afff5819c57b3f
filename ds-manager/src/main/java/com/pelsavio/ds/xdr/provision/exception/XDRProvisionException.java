/*
 * Checked exception for failed XDR external API calls, carrying a failure type, the base URL, the
 * API action, proxy configuration, request body, a shortened JWT, and the response status and
 * body. Instances come either from the public constructors, which fill only the values they take
 * and leave the rest null or zero, or from the nested Builder, whose chained with-methods set any
 * subset before build hands them to a private constructor. Every field is final and exposed only
 * through getters, so the details are fixed once the exception exists.
 */
package com.pelsavio.ds.xdr.provision.exception;

import com.pelsavio.ds.xdr.provision.impl.XDRExternalAPIAction;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;
import com.pelsavio.ds.xdr.provision.util.JWTUtils;

public class XDRProvisionException extends ProvisionBaseException {

    private static final long serialVersionUID = 1L;
    /**
     * Failure category; the two-argument constructor fixes it to INTERNAL_GENERAL, while a Builder
     * used without withType leaves it null.
     */
    private final ExceptionType type;
    private final String baseURL;
    private final XDRExternalAPIAction apiAction;
    private final ProxyConfiguration proxyConfig;
    private final String requestBody;
    private final String jwtHead;
    /**
     * Zero when no status was supplied, which holds for every constructor except the full one and
     * for a Builder without withResponseStatusCode, so zero cannot be told apart from an explicit
     * zero.
     */
    private final int responseStatusCode;

    private final String responseBody;

    /**
     * For raw exception, generic exception handling
     *
     * @param message exception message
     * @param cause   throwable cause
     */
    public XDRProvisionException(String message, Throwable cause) {
        super(message, cause);
        type = ExceptionType.INTERNAL_GENERAL;
        baseURL = null;
        proxyConfig = null;
        requestBody = null;
        jwtHead = null;
        responseStatusCode = 0;
        responseBody = null;
        apiAction = null;
    }

    /**
     * Copies each builder value at build time, so later with-calls on the same builder do not
     * change an exception already built.
     */
    private XDRProvisionException(Builder builder) {
        super(builder.message, builder.cause);
        this.type = builder.type;
        this.baseURL = builder.baseURL;
        this.apiAction = builder.apiAction;
        this.proxyConfig = builder.proxyConfig;
        this.requestBody = builder.requestBody;
        this.jwtHead = builder.jwtHead;
        this.responseStatusCode = builder.responseStatusCode;
        this.responseBody = builder.responseBody;
    }

    public XDRProvisionException(String message, Throwable cause, ExceptionType type) {
        super(message, cause);
        this.type = type;
        baseURL = null;
        proxyConfig = null;
        requestBody = null;
        jwtHead = null;
        responseStatusCode = 0;
        responseBody = null;
        apiAction = null;
    }

    public XDRProvisionException(String message, Throwable cause, ExceptionType type, XDRExternalAPIAction apiAction) {
        super(message, cause);
        this.type = type;
        baseURL = null;
        proxyConfig = null;
        requestBody = null;
        jwtHead = null;
        responseStatusCode = 0;
        responseBody = null;
        this.apiAction = apiAction;
    }

    /**
     * The registrationURL argument becomes baseURL; the remaining arguments map to the fields of
     * the same meaning.
     */
    public XDRProvisionException(String message, Throwable cause, ExceptionType type, String registrationURL,
            ProxyConfiguration proxyConfig, String requestBody, String jwt, int responseStatusCode,
            String responseBody, XDRExternalAPIAction apiAction) {
        super(message, cause);
        this.type = type;
        this.baseURL = registrationURL;
        this.proxyConfig = proxyConfig;
        this.requestBody = requestBody;
        // Keeps only what JWTUtils.getTruncatedJWTString returns for the given jwt, not the token
        // as passed in.
        this.jwtHead = JWTUtils.getTruncatedJWTString(jwt);
        this.responseStatusCode = responseStatusCode;
        this.responseBody = responseBody;
        this.apiAction = apiAction;
    }

    public ExceptionType getType() {
        return this.type;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public ProxyConfiguration getProxyConfig() {
        return proxyConfig;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getJwtHead() {
        return jwtHead;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public XDRExternalAPIAction getApiAction() {
        return apiAction;
    }

    /**
     * Mutable builder with no synchronization; each with-method overwrites any earlier value and
     * returns this for chaining, and unset values stay null, or zero for the status code.
     */
    public static final class Builder {
        private String message;
        private Throwable cause;
        private ExceptionType type;
        private String baseURL;
        private XDRExternalAPIAction apiAction;
        private ProxyConfiguration proxyConfig;
        private String requestBody;
        private String jwtHead;
        private int responseStatusCode;
        private String responseBody;

        public Builder() {
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder withType(ExceptionType type) {
            this.type = type;
            return this;
        }

        public Builder withBaseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public Builder withApiAction(XDRExternalAPIAction apiAction) {
            this.apiAction = apiAction;
            return this;
        }

        public Builder withProxyConfig(ProxyConfiguration proxyConfig) {
            this.proxyConfig = proxyConfig;
            return this;
        }

        public Builder withRequestBody(String requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        /**
         * Stored exactly as given with no truncation, unlike the jwt argument of the full
         * constructor.
         */
        public Builder withJwtHead(String jwtHead) {
            this.jwtHead = jwtHead;
            return this;
        }

        public Builder withResponseStatusCode(int responseStatusCode) {
            this.responseStatusCode = responseStatusCode;
            return this;
        }

        public Builder withResponseBody(String responseBody) {
            this.responseBody = responseBody;
            return this;
        }

        /**
         * May be called more than once, each call creating a separate exception from the builder's
         * current values.
         */
        public XDRProvisionException build() {
            return new XDRProvisionException(this);
        }
    }

}
