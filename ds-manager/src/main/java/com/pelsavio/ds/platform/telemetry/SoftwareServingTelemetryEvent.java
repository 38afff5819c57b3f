/*
 * Records one software-serving request as a telemetry event: the request URL, the HTTP status,
 * whether agent version control was on, the software type, the platform and version asked for
 * against those actually served, and the elapsed time. Callers chain the Builder's with-methods
 * and then call build, which fixes the category and name, runs the parent builder's build, copies
 * every builder field into a new event and validates it. The public setters can change an event
 * after build, and validate is not run again when they do.
 */
package com.pelsavio.ds.platform.telemetry;

import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

public class SoftwareServingTelemetryEvent extends TelemetryEvent {

    private String requestURL;
    private int httpStatusCode;
    /**
     * The constructor always overwrites this initial false with the builder's value, which is also
     * false when withAgentVersionControlEnabled is never called.
     */
    private boolean agentVersionControlEnabled = false;
    private String softwareType;
    private String requestedPlatform;
    private String requestedVersion;
    private String resultedPlatform;
    private String resultedVersion;
    /**
     * Stored exactly as the caller passes it, with no unit conversion, and zero when
     * withDurationInMillis is never called.
     */
    private long durationInMillis;

    /**
     * Only copies fields after super(builder) has run; it does not validate, so an event made here
     * without going through Builder.build has not been checked.
     */
    protected SoftwareServingTelemetryEvent(SoftwareServingTelemetryEvent.Builder builder) {
        super(builder);
        this.requestURL = builder.requestURL;
        this.httpStatusCode = builder.httpStatusCode;
        this.agentVersionControlEnabled = builder.agentVersionControlEnabled;
        this.softwareType = builder.softwareType;
        this.requestedPlatform = builder.requestedPlatform;
        this.requestedVersion = builder.requestedVersion;
        this.resultedPlatform = builder.resultedPlatform;
        this.resultedVersion = builder.resultedVersion;
        this.durationInMillis = builder.durationInMillis;
    }

    public String getRequestURL() { return requestURL; }

    public void setRequestURL(String requestURL) { this.requestURL = requestURL; }

    public int getHttpStatusCode() { return httpStatusCode; }

    public void setHttpStatusCode(int httpStatusCode) { this.httpStatusCode = httpStatusCode; }

    public boolean getAgentVersionControlEnabled() { return agentVersionControlEnabled; }

    public void setAgentVersionControlEnabled(boolean agentVersionControlEnabled) { this.agentVersionControlEnabled = agentVersionControlEnabled; }

    public String getSoftwareType() { return softwareType; }

    public void setSoftwareType(String softwareType) { this.softwareType = softwareType; }

    public String getRequestedPlatform() { return requestedPlatform; }

    public void setRequestedPlatform(String requestedPlatform) { this.requestedPlatform = requestedPlatform; }

    public String getRequestedVersion() { return requestedVersion; }

    public void setRequestedVersion(String requestedVersion) { this.requestedVersion = requestedVersion; }

    public String getResultedPlatform() { return resultedPlatform; }

    public void setResultedPlatform(String resultedPlatform) { this.resultedPlatform = resultedPlatform; }

    public String getResultedVersion() { return resultedVersion; }

    public void setResultedVersion(String resultedVersion) { this.resultedVersion = resultedVersion; }

    public long getDurationInMillis() { return durationInMillis; }

    public void setDurationInMillis(long durationInMillis) { this.durationInMillis = durationInMillis; }

    /**
     * Checks in a fixed order and throws on the first null it finds, so only one problem is
     * reported. For example, if requestURL and requestedPlatform are set but resultedPlatform is
     * missing, the message names resultedPlatform and resultedVersion is never checked. Empty
     * strings pass, and softwareType, requestedVersion, a status code of 0 and a duration of 0 are
     * not checked at all.
     */
    public void validate() throws ValidationException {
        if (requestURL == null) {
            throw new ValidationException("SoftwareServingTelemetryEvent must have a valid requestURL");
        }
        if (requestedPlatform == null) {
            throw new ValidationException("SoftwareServingTelemetryEvent must have a valid requestedPlatform");
        }
        if (resultedPlatform == null) {
            throw new ValidationException("SoftwareServingTelemetryEvent must have a valid resultedPlatform");
        }
        if (resultedVersion == null) {
            throw new ValidationException("SoftwareServingTelemetryEvent must have a valid resultedVersion");
        }
    }


    /**
     * The self-typed parent lets the inherited with-methods return this subclass's Builder through
     * getThis, so parent and subclass setters can be chained in any order.
     */
    public static class Builder extends TelemetryEvent.Builder<SoftwareServingTelemetryEvent.Builder> {

        private String requestURL;
        /**
         * Primitive fields default to 0 or false when their with-method is never called, and
         * validate accepts those defaults.
         */
        private int httpStatusCode;
        private boolean agentVersionControlEnabled;
        private String softwareType;
        private String requestedPlatform;
        private String requestedVersion;
        private String resultedPlatform;
        private String resultedVersion;
        private long durationInMillis;

        public SoftwareServingTelemetryEvent.Builder withRequestURL(String requestURL) {
            this.requestURL = requestURL;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withHttpStatusCode(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withAgentVersionControlEnabled(boolean agentVersionControlEnabled) {
            this.agentVersionControlEnabled = agentVersionControlEnabled;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withSoftwareType(String softwareType) {
            this.softwareType = softwareType;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withRequestedPlatform(String requestedPlatform) {
            this.requestedPlatform = requestedPlatform;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withRequestedVersion(String requestedVersion) {
            this.requestedVersion = requestedVersion;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withResultedPlatform(String resultedPlatform) {
            this.resultedPlatform = resultedPlatform;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withResultedVersion(String resultedVersion) {
            this.resultedVersion = resultedVersion;
            return this;
        }

        public SoftwareServingTelemetryEvent.Builder withDurationInMillis(long durationInMillis) {
            this.durationInMillis = durationInMillis;
            return this;
        }

        /**
         * The category and name are always set here rather than left to the caller, and they are
         * set before super.build runs. A ValidationException from super.build or from validate
         * propagates to the caller and no event is returned.
         */
        @Override
        public SoftwareServingTelemetryEvent build() throws ValidationException {
            withCategory(DSTelemetryUtils.Category.AGENT_VERSION_CONTROL);
            withName("Software Servlet");
            super.build();
            SoftwareServingTelemetryEvent event = new SoftwareServingTelemetryEvent(this);
            event.validate();
            return event;
        }

        /**
         * Returns this same builder so the parent's generic chained setters yield the subclass
         * type without a cast.
         */
        @Override
        public SoftwareServingTelemetryEvent.Builder getThis() {
            return this;
        }
    }
}
