/*
 * Builds a telemetry event that snapshots one host's container control settings: state, the
 * actions for unscanned images, threshold breaches, malware and privileged containers, seven
 * per-severity vulnerability thresholds, and the host and security profile IDs. A caller fills the
 * nested Builder from a ContainerControlHost and then calls build(). build() fixes the category
 * and name, runs the base builder's build, copies the builder's values into a new event and
 * validates it. Only containerControlState and hostID must be non-null; every other value may be
 * absent.
 */
package com.pelsavio.ds.containercontrol.telemetryevent;

import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * Instances are immutable once built: fields are set only in the constructor and exposed only
 * through getters.
 */
public class ContainerControlComputerConfigurationTelemetryEvent extends TelemetryEvent {

    /**
     * Passed to withName in build(), so every event from this builder carries this name whatever
     * name the caller set earlier.
     */
    public static final String EVENT_NAME = "ContainerControlComputerConfigurationMetricEvent";

    /**
     * Boxed Integers so that an unset value stays null instead of defaulting to 0.
     */
    private Integer containerControlState;
    private Integer unscannedImagesAction;
    private Integer vulExceedThresholdAction;
    private Integer vulThresholdCriticalCount;
    private Integer vulThresholdDefCon1Count;
    private Integer vulThresholdHighCount;
    private Integer vulThresholdMediumCount;
    private Integer vulThresholdLowCount;
    private Integer vulThresholdNegligibleCount;
    private Integer vulThresholdUnknownCount;
    private Integer malwareDetectedAction;
    private Integer privilegedContainerAction;
    private Integer hostID;
    private Integer securityProfileID;


    /**
     * Only reached through Builder.build(), which passes the builder itself, so the null check
     * below does not fail on that path.
     */
    protected ContainerControlComputerConfigurationTelemetryEvent(Builder builder) throws ValidationException {
        super(builder);
        try {
            if (builder != null) {
                // The validate() method checks and throws error if required properties are null.
                this.containerControlState = builder.containerControlState;
                this.unscannedImagesAction = builder.unscannedImagesAction;
                this.vulExceedThresholdAction = builder.vulExceedThresholdAction;
                this.vulThresholdCriticalCount = builder.vulThresholdCriticalCount;
                this.vulThresholdDefCon1Count = builder.vulThresholdDefCon1Count;
                this.vulThresholdHighCount = builder.vulThresholdHighCount;
                this.vulThresholdMediumCount = builder.vulThresholdMediumCount;
                this.vulThresholdLowCount = builder.vulThresholdLowCount;
                this.vulThresholdNegligibleCount = builder.vulThresholdNegligibleCount;
                this.vulThresholdUnknownCount = builder.vulThresholdUnknownCount;
                this.malwareDetectedAction = builder.malwareDetectedAction;
                this.privilegedContainerAction = builder.privilegedContainerAction;
                this.hostID = builder.hostID;
                this.securityProfileID = builder.securityProfileID;
            }
        }
        catch(Exception e){
            // Any runtime exception raised while copying is rethrown as the checked
            // ValidationException, so build() reports every failure with one exception type.
            throw new ValidationException(e);
        }
    }

    /**
     * Builder class that builds instances of ContainerControlComputerConfigurationTelemetryEvent
     */
    public static class Builder extends TelemetryEvent.Builder<Builder>{

        /**
         * These stay null until withContainerControlHost is called; a builder used without it
         * produces an event that fails validate() on containerControlState.
         */
        protected Integer containerControlState;
        protected Integer unscannedImagesAction;
        protected Integer vulExceedThresholdAction;
        protected Integer vulThresholdCriticalCount;
        protected Integer vulThresholdDefCon1Count;
        protected Integer vulThresholdHighCount;
        protected Integer vulThresholdMediumCount;
        protected Integer vulThresholdLowCount;
        protected Integer vulThresholdNegligibleCount;
        protected Integer vulThresholdUnknownCount;
        protected Integer malwareDetectedAction;
        protected Integer privilegedContainerAction;
        protected Integer hostID;
        protected Integer securityProfileID;

        /**
         * Copies all fourteen values from the host in one call and returns this builder for
         * chaining. A null host throws NullPointerException here, before build() runs. A second
         * call overwrites every value with the later host's values.
         */
        public Builder withContainerControlHost(ContainerControlHost containerControlHost) {
            this.containerControlState = containerControlHost.getContainerControlState();
            this.unscannedImagesAction = containerControlHost.getUnscannedImagesAction();
            this.vulExceedThresholdAction = containerControlHost.getVulExceedThresholdAction();
            this.vulThresholdCriticalCount = containerControlHost.getVulnerabilitiesThresholdCriticalCount();
            this.vulThresholdDefCon1Count = containerControlHost.getVulnerabilitiesThresholdDefCon1Count();
            this.vulThresholdHighCount = containerControlHost.getVulnerabilitiesThresholdHighCount();
            this.vulThresholdMediumCount = containerControlHost.getVulnerabilitiesThresholdMediumCount();
            this.vulThresholdLowCount = containerControlHost.getVulnerabilitiesThresholdLowCount();
            this.vulThresholdNegligibleCount = containerControlHost.getVulnerabilitiesThresholdNegligibleCount();
            this.vulThresholdUnknownCount = containerControlHost.getVulnerabilitiesThresholdUnknownCount();
            this.malwareDetectedAction = containerControlHost.getMalwareDetectedAction();
            this.privilegedContainerAction = containerControlHost.getPrivilegedContainerAction();
            // The event's hostID is taken from the host's container control host ID, and
            // validate() requires it.
            this.hostID = containerControlHost.getContainerControlHostID();
            this.securityProfileID = containerControlHost.getSecurityProfileID();
            return this;
        }

        @Override
        public ContainerControlComputerConfigurationTelemetryEvent build() throws ValidationException {
            // Category and name are set before super.build() so that the base build sees them;
            // this replaces any values the caller set.
            this.withCategory("CCTRL");
            this.withName(EVENT_NAME);
            // The return value is discarded; the typed event is constructed on the next line from
            // this same builder.
            super.build();
            ContainerControlComputerConfigurationTelemetryEvent event = new ContainerControlComputerConfigurationTelemetryEvent(this);
            // Validation runs on the finished event, after every value has been copied.
            event.validate();
            return event;
        }

        /**
         * Returns the concrete Builder so the inherited chaining methods keep this subtype.
         */
        @Override
        public Builder getThis() {
            return this;
        }
    }

    public Integer getContainerControlState() {
        return containerControlState;
    }

    protected Integer getUnscannedImagesAction() {
        return unscannedImagesAction;
    }

    public Integer getVulExceedThresholdAction() {
        return vulExceedThresholdAction;
    }

    public Integer getVulThresholdCriticalCount() {
        return vulThresholdCriticalCount;
    }

    public Integer getVulThresholdDefCon1Count() {
        return vulThresholdDefCon1Count;
    }

    public Integer getVulThresholdHighCount() {
        return vulThresholdHighCount;
    }

    public Integer getVulThresholdMediumCount() {
        return vulThresholdMediumCount;
    }

    public Integer getVulThresholdLowCount() {
        return vulThresholdLowCount;
    }

    public Integer getVulThresholdNegligibleCount() {
        return vulThresholdNegligibleCount;
    }

    public Integer getVulThresholdUnknownCount() {
        return vulThresholdUnknownCount;
    }

    public Integer getMalwareDetectedAction() {
        return malwareDetectedAction;
    }

    public Integer getPrivilegedContainerAction() {
        return privilegedContainerAction;
    }

    public Integer getHostID() {
        return hostID;
    }

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    /**
     * Checks containerControlState first and then hostID, and throws on the first one that is
     * missing. For example, with both null the message names only containerControlState.
     */
    public void validate() throws ValidationException {
        if (this.containerControlState == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid containerControlState");
        }
        if (this.hostID == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid hostID");
        }
    }
}
