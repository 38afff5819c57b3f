/*
 * Builds a telemetry record of a description request to the provisioning service, holding the
 * target URL, proxy, response, trace id, timing, failure details and device ids. Values are
 * gathered on a fluent builder, and build() sets the fixed event name and category on the parent
 * builder, runs the parent build, constructs the event and validates it. During construction the
 * proxy configuration is reduced to its string form and a response body that has data is replaced
 * by a copy with the API key and IP list masked. The builder's own name and category setters
 * ignore their arguments.
 */
package com.pelsavio.ds.xdr.provision.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.xdr.provision.exception.ExceptionType;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseDataObject;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseObject;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DescriptionTelemetryEvent extends TelemetryEvent{
    public static final String EVENT_NAME = "DsXdrProvisionDescriptionEvent";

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

    protected DescriptionTelemetryEvent(DescriptionTelemetryEvent.Builder builder) {
        super(builder);
        // A null configuration leaves the field null instead of calling toString on null.
        if (builder.proxyConfiguration != null) {
            this.proxyConfiguration = builder.proxyConfiguration.toString();
        }
        this.baseUrl = builder.baseUrl;
        this.responseHttpCode = builder.responseHttpCode;
        this.xTraceId = builder.xTraceId;
        // A body with data is replaced by a masked copy; a null body or one without data is stored
        // as passed in.
        this.responseBody = maskResponseFields(builder.responseBody);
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

    // Returns a copy of the response with the API key and IPs masked
    private ProvisionResponseObject maskResponseFields(ProvisionResponseObject responseBody) {
        // Nothing to mask without data, so the body itself is returned.
        if(responseBody != null && responseBody.getData() != null) {
            ProvisionResponseDataObject data = responseBody.getData();
            List<String> ip = null;
            // Any non-null list, even an empty one, becomes the single entry "****", so three
            // addresses are logged as one masked entry; a null list stays null.
            if(data.getIp() != null) {
                ip = java.util.Arrays.asList("****");
            }
            // Builds a new object rather than editing the given one, so the caller's response
            // keeps its real key and addresses; a data field not copied here is left unset in the
            // copy.
            ProvisionResponseObject maskedProvisionResponseObject = new ProvisionResponseObject()
                    .withCode(responseBody.getCode())
                    .withMessage(responseBody.getMessage())
                    .withData(new ProvisionResponseDataObject()
                            .withAc(data.getAc())
                            .withApiKey(data.getApiKey() != null ? "****" : null)
                            .withApiUrl(data.getApiUrl())
                            .withCapability(data.getCapability())
                            .withCustomerId(data.getCustomerId())
                            .withCode(data.getCode())
                            .withDataLakeApiUrl(data.getDataLakeApiUrl())
                            .withDataLakeUrl(data.getDataLakeUrl())
                            .withDeviceId(data.getDeviceId())
                            .withDeviceProductId(data.getDeviceProductId())
                            .withDeviceVersion(data.getDeviceVersion())
                            .withHostName(data.getHostName())
                            .withIp(ip)
                            .withLogReceiverUrl(data.getLogReceiverUrl())
                            .withMessage(data.getMessage())
                    );
            return maskedProvisionResponseObject;
        }
        return responseBody;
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
     * return this type and chains can mix parent and local setters.
     */
    public static class Builder extends TelemetryEvent.Builder<DescriptionTelemetryEvent.Builder> {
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

        /**
         * Lets the generic parent return the concrete builder type from its own setters.
         */
        public DescriptionTelemetryEvent.Builder getThis() { return this; }

        /**
         * Exposes the trace id set so far, before build() is called.
         */
        public String getXTraceId() { return xTraceId; }

        public DescriptionTelemetryEvent.Builder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withProxyConfiguration(ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withResponseHttpCode(Integer responseHttpCode) {
            this.responseHttpCode = responseHttpCode;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withXTraceId(String xTraceId) {
            this.xTraceId = xTraceId;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withResponseBody(ProvisionResponseObject responseBody) {
            this.responseBody = responseBody;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withExceptionType(ExceptionType exceptionType) {
            this.exceptionType = exceptionType;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withFailReason(String failReason) {
            this.failReason = failReason;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withDuration(Long duration) {
            this.duration = duration;
            return getThis();
        }

        @Override
        @Deprecated
        public DescriptionTelemetryEvent.Builder withName(String eventName) {
            return getThis();
        }

        @Override
        @Deprecated
        public DescriptionTelemetryEvent.Builder withCategory(Object category) {
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withDeviceProductId(String deviceProductId) {
            this.deviceProductId = deviceProductId;
            return getThis();
        }

        public DescriptionTelemetryEvent.Builder withDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        @Override
        public DescriptionTelemetryEvent build() throws ValidationException {
            // Calls the parent setters directly because the overrides above discard their
            // argument, and does so before the event is constructed from this builder.
            super.withName(EVENT_NAME);
            super.withCategory(DsTelemetryUtils.DS_XDR_PROVISION_CATEGORY);
            // Its return value is not used; if it throws, no event is created.
            super.build();
            DescriptionTelemetryEvent event = new DescriptionTelemetryEvent(getThis());
            // Runs on the finished event, after masking; a ValidationException reaches the caller.
            event.validate();
            return event;
        }
    }
}
