/*
 * Builds a telemetry record of an unregister request to the provisioning service, holding the
 * target URL, proxy, response, trace id, timing, failure details and device ids. Values are
 * gathered on a fluent builder, and build() sets the fixed event name and category on the parent
 * builder, runs the parent build, constructs the event and validates it. Unlike the registration
 * and description events, the response body is stored as passed in, with no masked copy.
 */
package com.pelsavio.ds.xdr.provision.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.xdr.provision.exception.ExceptionType;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseObject;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;

import org.apache.commons.lang3.StringUtils;

public class UnregisterTelemetryEvent extends TelemetryEvent{
    public static final String EVENT_NAME = "DsXdrProvisionUnregisterEvent";

    private String baseUrl;
    /**
     * Holds ProxyConfiguration.toString() rather than the object, and stays null when none was
     * given.
     */
    private String proxyConfiguration;
    private Integer responseHttpCode;
    private String xTraceId;
    private ProvisionResponseObject responseBody;
    private ExceptionType exceptionType;
    private String failReason;
    private Long duration;
    private String deviceProductId;
    private String deviceId;

    protected UnregisterTelemetryEvent(UnregisterTelemetryEvent.Builder builder) {
        super(builder);
        // A null configuration leaves the field null instead of calling toString on null.
        if (builder.proxyConfiguration != null) {
            this.proxyConfiguration = builder.proxyConfiguration.toString();
        }
        this.baseUrl = builder.baseUrl;
        this.responseHttpCode = builder.responseHttpCode;
        this.xTraceId = builder.xTraceId;
        // Keeps a reference to the caller's object, so later changes to that object also show in
        // the event.
        this.responseBody = builder.responseBody;
        if (builder.exceptionType != null) {
            this.exceptionType = builder.exceptionType;
        }
        // Both null and "" leave the field null, so an empty reason is recorded as no reason.
        if(!StringUtils.isEmpty(builder.failReason)) {
            this.failReason = builder.failReason;
        }
        this.duration = builder.duration;
        this.deviceProductId = builder.deviceProductId;
        this.deviceId = builder.deviceId;
    }

    public String getBaseUrl() { return baseUrl; }

    public String getProxyConfiguration() { return proxyConfiguration; }

    public Integer getResponseHttpCode() { return responseHttpCode; }

    public String getXTraceId() { return xTraceId; }

    public ProvisionResponseObject getResponseBody() { return responseBody; }

    public ExceptionType getExceptionType() { return exceptionType; }

    public String getFailReason() { return failReason; }

    public Long getDuration() { return duration; }

    public String getDeviceProductId() { return deviceProductId; }

    public String getDeviceId() { return deviceId; }

    /**
     * Self-typed builder: the parent's type parameter is this class, so inherited fluent setters
     * return this type.
     */
    public static class Builder extends TelemetryEvent.Builder<UnregisterTelemetryEvent.Builder> {
        protected String baseUrl;
        protected ProxyConfiguration proxyConfiguration;
        protected Integer responseHttpCode;
        protected String xTraceId;
        protected ProvisionResponseObject responseBody;
        protected ExceptionType exceptionType;
        protected String failReason;
        protected Long duration;
        protected String deviceProductId;
        protected String deviceId;

        public UnregisterTelemetryEvent.Builder getThis() { return this; }

        /**
         * Exposes the trace id set so far, before build() is called.
         */
        public String getXTraceId() { return xTraceId; }

        public UnregisterTelemetryEvent.Builder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withProxyConfiguration(ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withResponseHttpCode(Integer responseHttpCode) {
            this.responseHttpCode = responseHttpCode;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withXTraceId(String xTraceId) {
            this.xTraceId = xTraceId;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withResponseBody(ProvisionResponseObject responseBody) {
            this.responseBody = responseBody;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withExceptionType(ExceptionType exceptionType) {
            this.exceptionType = exceptionType;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withFailReason(String failReason) {
            this.failReason = failReason;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withDuration(Long duration) {
            this.duration = duration;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withDeviceProductId(String deviceProductId) {
            this.deviceProductId = deviceProductId;
            return getThis();
        }

        public UnregisterTelemetryEvent.Builder withDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        @Override
        @Deprecated
        public UnregisterTelemetryEvent.Builder withName(String eventName) {
            return getThis();
        }

        @Override
        @Deprecated
        public UnregisterTelemetryEvent.Builder withCategory(Object category) {
            return getThis();
        }

        @Override
        public UnregisterTelemetryEvent build() throws ValidationException {
            // Calls the parent setters directly because the overrides above discard their
            // argument, and does so before the event is constructed from this builder.
            super.withName(EVENT_NAME);
            super.withCategory(DsTelemetryUtils.DS_XDR_PROVISION_CATEGORY);
            // Its return value is not used; if it throws, no event is created.
            super.build();
            UnregisterTelemetryEvent event = new UnregisterTelemetryEvent(getThis());
            // Validates the constructed event; a ValidationException reaches the caller and no
            // event is returned.
            event.validate();
            return event;
        }
    }
}
