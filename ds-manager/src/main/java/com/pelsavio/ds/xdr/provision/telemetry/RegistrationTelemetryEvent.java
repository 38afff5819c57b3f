/*
 * Builds a telemetry record of a registration request to the provisioning service, covering
 * request, response, timing and failure details. Values are gathered on a fluent builder, and
 * build() sets the fixed event name and category on the parent builder, runs the parent build,
 * constructs the event and validates it. During construction the JWT is passed through
 * JWTUtils.getTruncatedJWTString, the request's API key and IP list are replaced with
 * placeholders, and a response carrying a client certificate or requester key is replaced by a
 * reduced copy with both masked. The builder's own name and category setters ignore their
 * arguments.
 */
package com.pelsavio.ds.xdr.provision.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.xdr.provision.exception.ExceptionType;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseDataObject;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseObject;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;
import com.pelsavio.ds.xdr.provision.model.RegisterRequestObject;
import com.pelsavio.ds.xdr.provision.util.JWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RegistrationTelemetryEvent extends TelemetryEvent  {
    public static final String EVENT_NAME = "DsXdrProvisionRegistrationEvent";

    private String baseUrl;
    private String proxyConfiguration;
    /**
     * Holds the output of JWTUtils.getTruncatedJWTString, not the token given to the builder.
     */
    private String jwtToken;
    /**
     * A masked copy whenever a request was given, never the caller's object.
     */
    private RegisterRequestObject requestBody;
    private Integer responseHttpCode;
    private String xTraceId;
    private ProvisionResponseObject responseBody;
    private ExceptionType exceptionType;
    private String failReason;
    private Long duration;

    protected RegistrationTelemetryEvent(RegistrationTelemetryEvent.Builder builder) {
        super(builder);
        // A null configuration leaves the field null instead of calling toString on null.
        if (builder.proxyConfiguration != null) {
            this.proxyConfiguration = builder.proxyConfiguration.toString();
        }
        this.baseUrl = builder.baseUrl;
        // The raw token stays on the builder only; the event keeps the value returned by
        // JWTUtils.getTruncatedJWTString.
        this.jwtToken = JWTUtils.getTruncatedJWTString(builder.jwtToken);
        this.requestBody = maskRequestFields(builder.requestBody);
        this.responseHttpCode = builder.responseHttpCode;
        this.xTraceId = builder.xTraceId;
        this.responseBody = maskResponseFields(builder.responseBody);
        if (builder.exceptionType != null) {
            this.exceptionType = builder.exceptionType;
        }
        // Both null and "" leave the field null, so an empty reason is recorded as no reason.
        if(!StringUtils.isEmpty(builder.failReason)) {
            this.failReason = builder.failReason;
        }
        this.duration = builder.duration;
    }

    private RegisterRequestObject maskRequestFields(RegisterRequestObject requestBody) {
        // A null request has nothing to mask and is returned as null.
        if(requestBody != null) {
            String maskedApiKey = null;
            if (requestBody.getApiKey() != null) {
                maskedApiKey = "****";
            }
            List<String> maskedHostEndpoint = null;
            // A list of any size becomes the single entry "****", so three addresses are logged as
            // one; a null or empty list becomes null.
            if (requestBody.getIp() != null && requestBody.getIp().size() > 0) {
                maskedHostEndpoint = new ArrayList<>();
                maskedHostEndpoint.add("****");
            }
            // Copies only the listed fields into a new object, so the caller's request keeps its
            // real key and addresses.
            RegisterRequestObject maskedRequestBody = new RegisterRequestObject()
                    .withAc(requestBody.getAc())
                    .withApiKey(maskedApiKey)
                    .withCapability(requestBody.getCapability())
                    .withDeviceId(requestBody.getDeviceId())
                    .withDeviceProductId(requestBody.getDeviceProductId())
                    .withDeviceVersion(requestBody.getDeviceVersion())
                    .withHostName(requestBody.getHostName())
                    .withIp(maskedHostEndpoint);
            return maskedRequestBody;
        }
        return requestBody;
    }

    private ProvisionResponseObject maskResponseFields(ProvisionResponseObject responseBody){
        // A copy is made only when at least one secret field is present; otherwise, including a
        // null body or null data, the original object is returned and stored unchanged.
        if(responseBody != null && responseBody.getData() != null
                && (responseBody.getData().getClientCertificate() != null || responseBody.getData().getEtdlRequesterKey() != null)) {
            // The copy keeps the outer code and message plus only the URLs, customer id and
            // calling user; both secret fields become "****" even when only one was set, so a null
            // certificate with a set requester key still yields two placeholders.
            ProvisionResponseObject maskedProvisionResponseObject = new ProvisionResponseObject()
                    .withCode(responseBody.getCode())
                    .withMessage(responseBody.getMessage())
                    .withData(new ProvisionResponseDataObject()
                            .withApiUrl(responseBody.getData().getApiUrl())
                            .withCustomerId(responseBody.getData().getCustomerId())
                            .withDataLakeApiUrl(responseBody.getData().getDataLakeApiUrl())
                            .withDataLakeUrl(responseBody.getData().getDataLakeUrl())
                            .withEtdlCallingUser(responseBody.getData().getEtdlCallingUser())
                            .withEtdlRequesterKey("****")
                            .withLogReceiverUrl(responseBody.getData().getLogReceiverUrl())
                            .withClientCertificate("****")
                    );
            return maskedProvisionResponseObject;
        }
        return responseBody;
    }

    public String getBaseUrl() { return baseUrl; }

    public String getProxyConfiguration() { return proxyConfiguration; }

    public String getJwtToken() { return jwtToken; }

    public RegisterRequestObject getRequestBody() { return requestBody; }

    public Integer getResponseHttpCode() { return responseHttpCode; }

    public String getXTraceId() { return xTraceId; }

    public ProvisionResponseObject getResponseBody() { return responseBody; }

    public ExceptionType getExceptionType() { return exceptionType; }

    public String getFailReason() { return failReason; }

    public Long getDuration() { return duration; }

    /**
     * Self-typed builder: the parent's type parameter is this class, so inherited fluent setters
     * return this type and chains can mix parent and local setters.
     */
    public static class Builder extends TelemetryEvent.Builder<RegistrationTelemetryEvent.Builder> {
        protected String baseUrl;
        protected ProxyConfiguration proxyConfiguration;
        protected String jwtToken;
        protected RegisterRequestObject requestBody;
        protected Integer responseHttpCode;
        protected String xTraceId;
        protected ProvisionResponseObject responseBody;
        protected ExceptionType exceptionType;
        protected String failReason;
        protected Long duration;

        public RegistrationTelemetryEvent.Builder getThis() { return this; }

        /**
         * Exposes the trace id set so far, before build() is called.
         */
        public String getXTraceId() { return xTraceId; }

        public RegistrationTelemetryEvent.Builder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withProxyConfiguration(ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withJwtToken(String jwtToken) {
            this.jwtToken = jwtToken;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withRequestBody(RegisterRequestObject requestBody) {
            this.requestBody = requestBody;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withResponseHttpCode(Integer responseHttpCode) {
            this.responseHttpCode = responseHttpCode;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withXTraceId(String xTraceId) {
            this.xTraceId = xTraceId;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withResponseBody(ProvisionResponseObject responseBody) {
            this.responseBody = responseBody;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withExceptionType(ExceptionType exceptionType) {
            this.exceptionType = exceptionType;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withFailReason(String failReason) {
            this.failReason = failReason;
            return getThis();
        }

        public RegistrationTelemetryEvent.Builder withDuration(Long duration) {
            this.duration = duration;
            return getThis();
        }

        @Override
        @Deprecated
        public RegistrationTelemetryEvent.Builder withName(String eventName) {
            return getThis();
        }

        @Override
        @Deprecated
        public RegistrationTelemetryEvent.Builder withCategory(Object category) {
            return getThis();
        }

        @Override
        public RegistrationTelemetryEvent build() throws ValidationException {
            // Calls the parent setters directly because the overrides above discard their
            // argument, and does so before the event is constructed from this builder.
            super.withName(EVENT_NAME);
            super.withCategory(DsTelemetryUtils.DS_XDR_PROVISION_CATEGORY);
            // Its return value is not used; if it throws, no event is created.
            super.build();
            RegistrationTelemetryEvent event = new RegistrationTelemetryEvent(getThis());
            // Runs on the finished event, after the token, request and response have been masked;
            // a ValidationException reaches the caller.
            event.validate();
            return event;
        }
    }
}
