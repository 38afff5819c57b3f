/*
 * Builds the telemetry event reported for an XDR provision update call. The event carries the
 * target URL, proxy settings, HTTP status, trace id, response body, failure details, duration and
 * device identifiers. Callers fill the nested Builder through its chained with-methods and call
 * build(), which fixes the event name and category, runs the base builder, constructs the event
 * from the builder's fields and validates it. The constructor turns the proxy configuration into
 * its string form. It also swaps the response body for a copy whose client certificate is replaced
 * by the password mask, so a certificate present in the response is not kept in the event.
 */
package com.pelsavio.ds.xdr.provision.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.xdr.provision.exception.ExceptionType;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseDataObject;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseObject;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;
import com.pelsavio.ds.xdr.provision.util.PasswordUtils;

import org.apache.commons.lang3.StringUtils;

public class UpdateTelemetryEvent extends TelemetryEvent {
    public static final String EVENT_NAME = "DsXdrProvisionUpdateEvent";

    private String baseUrl;
    private String proxyConfiguration;
    private Integer responseHttpCode;
    private String xTraceId;
    private ProvisionResponseObject responseBody;
    private ExceptionType exceptionType;
    private String failReason;
    private Long duration;
    private String deviceProductId;
    private String deviceId;

    protected UpdateTelemetryEvent(final Builder builder) {
        super(builder);
        if (builder.proxyConfiguration != null) {
            // Stored as the toString() form of the proxy configuration; stays null when no proxy
            // was given.
            this.proxyConfiguration = builder.proxyConfiguration.toString();
        }
        this.baseUrl = builder.baseUrl;
        this.responseHttpCode = builder.responseHttpCode;
        this.xTraceId = builder.xTraceId;
        // When a certificate is present the event keeps the masked copy, not the caller's object,
        // and the builder's own reference is left unchanged.
        this.responseBody = maskResponseFields(builder.responseBody);
        if (builder.exceptionType != null) {
            this.exceptionType = builder.exceptionType;
        }
        // An empty or null fail reason leaves the field null, so the event never reports an empty
        // string here.
        if (!StringUtils.isEmpty(builder.failReason)) {
            this.failReason =  builder.failReason;
        }
        this.duration = builder.duration;
        this.deviceProductId = builder.deviceProductId;
        this.deviceId = builder.deviceId;
    }

    /**
     * Returns a new response object with the same code and message, plus the API URL, customer id,
     * data lake API URL, data lake URL and log receiver URL, and with the client certificate set
     * to PasswordUtils.PASSWORD_MASK. Only those fields are copied, so a field added to the data
     * object has to be copied here as well to reach the event. If the body, its data or the
     * certificate is null, the original object is returned as is and nothing is masked.
     */
    private ProvisionResponseObject maskResponseFields(ProvisionResponseObject responseBody) {
        if (responseBody != null && responseBody.getData() != null && responseBody.getData().getClientCertificate() != null) {
            ProvisionResponseObject maskedResponseBody = new ProvisionResponseObject().withCode(responseBody.getCode()).
                    withMessage(responseBody.getMessage()).
                    withData(new ProvisionResponseDataObject().withApiUrl(responseBody.getData().getApiUrl()).
                            withCustomerId(responseBody.getData().getCustomerId()).
                            withDataLakeApiUrl(responseBody.getData().getDataLakeApiUrl()).
                            withDataLakeUrl(responseBody.getData().getDataLakeUrl()).
                            withLogReceiverUrl(responseBody.getData().getLogReceiverUrl()).
                            withClientCertificate(PasswordUtils.PASSWORD_MASK));
            return maskedResponseBody;
        }
        return responseBody;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getProxyConfiguration() {
        return proxyConfiguration;
    }

    public Integer getResponseHttpCode() {
        return responseHttpCode;
    }

    public String getXTraceId() {
        return xTraceId;
    }

    public ProvisionResponseObject getResponseBody() {
        return responseBody;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }

    public String getFailReason() {
        return failReason;
    }

    public Long getDuration() {
        return duration;
    }

    public String getDeviceProductId() {
        return deviceProductId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Collects the raw values for the event; the proxy configuration and response body are kept as
     * given and are only converted or masked when build() constructs the event.
     */
    public static class Builder extends TelemetryEvent.Builder<Builder> {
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
         * Returns this instance with its own type so the inherited chained setters keep returning
         * this Builder.
         */
        @Override
        public Builder getThis() {
            return this;
        }

        public String getXTraceId() {
            return xTraceId;
        }

        public Builder withBaseUrl(final String baseUrl) {
            this.baseUrl = baseUrl;
            return getThis();
        }

        public Builder withProxyConfiguration(final ProxyConfiguration proxyConfiguration) {
            this.proxyConfiguration = proxyConfiguration;
            return getThis();
        }

        public Builder withResponseHttpCode(final Integer responseHttpCode) {
            this.responseHttpCode = responseHttpCode;
            return getThis();
        }

        public Builder withXTraceId(final String xTraceId) {
            this.xTraceId = xTraceId;
            return getThis();
        }

        public Builder withResponseBody(final ProvisionResponseObject responseBody) {
            this.responseBody = responseBody;
            return getThis();
        }

        public Builder withExceptionType(final ExceptionType exceptionType) {
            this.exceptionType = exceptionType;
            return getThis();
        }

        public Builder withFailReason(final String failReason) {
            this.failReason = failReason;
            return getThis();
        }

        public Builder withDuration(final Long duration) {
            this.duration = duration;
            return getThis();
        }

        /**
         * Ignores the passed name, since build() always sets EVENT_NAME through the base builder.
         */
        @Override
        @Deprecated
        public Builder withName(final String name) {
            return getThis();
        }

        /**
         * Ignores the passed category, since build() always sets the fixed provision category
         * through the base builder.
         */
        @Override
        @Deprecated
        public Builder withCategory(final Object category) {
            return getThis();
        }

        public Builder withDeviceProductId(final String deviceProductId) {
            this.deviceProductId = deviceProductId;
            return getThis();
        }

        public Builder withDeviceId(final String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        /**
         * Sets the fixed name and category through the base methods, because this class's
         * overrides discard any caller value. It then runs the base build, constructs the event
         * and validates it. A ValidationException thrown here reaches the caller instead of an
         * event.
         */
        @Override
        public UpdateTelemetryEvent build() throws ValidationException {
            super.withName(EVENT_NAME);
            super.withCategory("DSXDRPROVISION");
            super.build();
            UpdateTelemetryEvent newEvent = new UpdateTelemetryEvent(getThis());
            newEvent.validate();
            return newEvent;
        }
    }
}
