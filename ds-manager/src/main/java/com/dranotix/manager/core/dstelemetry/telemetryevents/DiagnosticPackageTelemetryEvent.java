/*
 * Telemetry event for one diagnostic package request. It records the package type, the request
 * source, the outcome and time, the agent's host, and the optional duration, size and options.
 * Events are made only through the Builder: build() fixes the category and name, runs the base
 * build, copies the builder's fields (taking its own copy of the options list) and validates.
 * Validation requires the type, the source and the result, and requires the host ID only for agent
 * packages.
 */
package com.dranotix.manager.core.dstelemetry.telemetryevents;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Telemetry record of one diagnostic package request: which package, asked from where, with what
 * outcome, how long it took and how big it became.
 */
public class DiagnosticPackageTelemetryEvent extends TelemetryEvent
{
    public static final String CATEGORY = "DIAGNOSTICS";
    public static final String EVENT_NAME = "DiagnosticPackage";

    public enum PackageType
    {
        AGENT, MANAGER
    }

    public enum RequestSource
    {
        API, GUI
    }

    public enum Result
    {
        SUCCESS, AGENT_REQUEST_FAILURE, AGENT_RETRIEVAL_FAILURE, UNKNOWN_FAILURE
    }

    private final PackageType packageType;
    private final RequestSource requestSource;
    private final Result result;
    private final Date requestTime;
    /**
     * Nullable because only agent packages name a computer; a manager package may leave it null.
     */
    private final Integer hostId;
    /**
     * Both are optional and stay null when never set. The builder takes the duration as a
     * primitive long, so once set it can't be null.
     */
    private final Long durationMs;
    private final Long size;
    /**
     * Never validated, so it may be null or empty.
     */
    private final List<String> options;

    protected DiagnosticPackageTelemetryEvent(Builder builder)
    {
        super(builder);
        this.packageType = builder.packageType;
        this.requestSource = builder.requestSource;
        this.result = builder.result;
        // The Date is kept as the builder held it, not copied.
        this.requestTime = builder.requestTime;
        this.hostId = builder.hostId;
        this.durationMs = builder.durationMs;
        this.size = builder.size;
        // The options are copied into a new ArrayList, so changes to the caller's list after
        // build() don't reach the event, while null stays null. getOptions returns this internal
        // list itself.
        this.options = builder.options == null ? null : new ArrayList<String>(builder.options);
    }

    public PackageType getPackageType() { return packageType; }

    public RequestSource getRequestSource() { return requestSource; }

    public Result getResult() { return result; }

    public Date getRequestTime() { return requestTime; }

    public Integer getHostId() { return hostId; }

    public Long getDurationMs() { return durationMs; }

    public Long getSize() { return size; }

    public List<String> getOptions() { return options; }

    /**
     * The package type, the request source and the result are required; an agent package also
     * needs its computer.
     */
    @Override
    public void validate() throws ValidationException
    {
        // The base event's rules are checked first, then this event's own fields in order, so the
        // first field that is missing names the exception.
        super.validate();
        if (packageType == null)
        {
            throw new ValidationException("DiagnosticPackageTelemetryEvent must have a package type");
        }
        if (requestSource == null)
        {
            throw new ValidationException("DiagnosticPackageTelemetryEvent must have a request source");
        }
        if (result == null)
        {
            throw new ValidationException("DiagnosticPackageTelemetryEvent must have a result");
        }
        // An AGENT package without a host ID fails, while a MANAGER package with a null host ID
        // passes.
        if (packageType == PackageType.AGENT && hostId == null)
        {
            throw new ValidationException("DiagnosticPackageTelemetryEvent of an agent package must have a host ID");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder>
    {
        private PackageType packageType;
        private RequestSource requestSource;
        private Result result;
        private Date requestTime;
        private Integer hostId;
        private Long durationMs;
        private Long size;
        private List<String> options;

        public Builder withPackageType(PackageType packageType)
        {
            this.packageType = packageType;
            return this;
        }

        public Builder withRequestSource(RequestSource requestSource)
        {
            this.requestSource = requestSource;
            return this;
        }

        public Builder withResult(Result result)
        {
            this.result = result;
            return this;
        }

        public Builder withRequestTime(Date requestTime)
        {
            this.requestTime = requestTime;
            return this;
        }

        public Builder withHostId(Integer hostId)
        {
            this.hostId = hostId;
            return this;
        }

        public Builder withDurationMs(long durationMs)
        {
            // The primitive is boxed here, so the field can only be null when this method was
            // never called.
            this.durationMs = Long.valueOf(durationMs);
            return this;
        }

        public Builder withSize(Long size)
        {
            this.size = size;
            return this;
        }

        public Builder withOptions(List<String> options)
        {
            // The builder keeps the caller's list as given; the copy is made only when the event
            // is constructed in build().
            this.options = options;
            return this;
        }

        @Override
        public DiagnosticPackageTelemetryEvent build() throws ValidationException
        {
            // The category and name are set before super.build() so the base builder sees them,
            // and any values given earlier are overwritten.
            withCategory(CATEGORY);
            withName(EVENT_NAME);
            super.build();
            DiagnosticPackageTelemetryEvent event = new DiagnosticPackageTelemetryEvent(this);
            // A missing type, source or result, or an agent package without a host, throws here
            // and no event is returned.
            event.validate();
            return event;
        }

        @Override
        public Builder getThis()
        {
            // Returns the concrete builder so that methods inherited from the base builder can be
            // chained with the with-methods of this one.
            return this;
        }
    }
}
