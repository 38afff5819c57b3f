/*
 * Turns one ContainerControlEvent, plus a host ID given separately, into a telemetry event that
 * carries the log time, action taken, block reason, the docker action and a 20-character prefix of
 * the image digest. The Builder only holds the event and host ID. The constructor reads the values
 * out of the event, and build() then requires all six fields to be present.
 */
package com.pelsavio.ds.containercontrol.telemetryevent;

import com.pelsavio.ds.containercontrol.core.protocol.objects.ContainerControlEvent;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.time.Instant;

public class ContainerControlEventTelemetryEvent extends TelemetryEvent {

    public static final String EVENT_NAME = "ContainerControlEventMetricEvent";

    private Integer hostID;
    private Instant logTime;
    private Integer actionTaken;
    private Integer blockReason;
    private String partialImageDigest;
    private String dockerAction;


    protected ContainerControlEventTelemetryEvent(Builder builder) throws ValidationException {
        super(builder);
        try {
            // hostID is copied only when an event is present. Without an event every field stays
            // null, and validate() then fails on hostID first.
            if (builder.event != null) {
                this.hostID = builder.hostID;
                // A null log time throws NullPointerException here, and the catch below turns it
                // into ValidationException.
                this.logTime = builder.event.getLogTime().toInstant();
                this.actionTaken = builder.event.getActionTaken();
                this.blockReason = builder.event.getBlockReason();
                // Keeps only the first 20 characters: a 64-character digest yields its leading 20.
                // A digest shorter than 20 characters, or a null one, throws here and is wrapped
                // as ValidationException.
                this.partialImageDigest = builder.event.getImageDigest().substring(0, 20);
                this.dockerAction = builder.event.getDockerAction();
            }
        }
        catch(Exception e){
            // Wrapping gives build() callers a single checked exception for every failure during
            // extraction.
            throw new ValidationException(e);
        }
    }

    /**
     * Builder class that builds instances of ContainerControlEventTelemetryEvent
     */
    public static class Builder extends TelemetryEvent.Builder<Builder>{

        /**
         * Held by reference and read only in the constructor, so changes made to the event before
         * build() show up in the result.
         */
        protected ContainerControlEvent event;
        protected Integer hostID;

        public Builder withEvent(ContainerControlEvent event) {
            this.event = event;
            return this;
        }

        public Builder withHostID(Integer hostID) {
            this.hostID = hostID;
            return this;
        }

        @Override
        public ContainerControlEventTelemetryEvent build() throws ValidationException {
            // Fixed category and name are applied before the base build, replacing any values the
            // caller supplied.
            this.withCategory("CCTRL");
            this.withName(EVENT_NAME);
            super.build();
            ContainerControlEventTelemetryEvent event = new ContainerControlEventTelemetryEvent(this);
            event.validate();
            return event;
        }

        @Override
        public Builder getThis() {
            return this;
        }
    }


    public Integer getHostID() {
        return hostID;
    }

    public Instant getLogTime() { return logTime; }

    public Integer getActionTaken() { return actionTaken; }

    public Integer getBlockReason() { return blockReason; }

    public String getPartialImageDigest() { return partialImageDigest; }

    public String getDockerAction() { return dockerAction; }

    /**
     * Every field is required. Checks run in declaration order and the first null one is reported.
     */
    public void validate() throws ValidationException {
        if (this.hostID == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid hostID");
        }
        if (this.logTime == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid logTime");
        }
        if (this.actionTaken == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid actionTaken");
        }
        if (this.blockReason == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid blockReason");
        }
        if (this.partialImageDigest == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid partialImageDigest");
        }
        if (this.dockerAction == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid dockerAction");
        }
    }
}
