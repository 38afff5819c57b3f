/*
 * Builds a telemetry event that snapshots one security profile's container control policy: the
 * same state, action and per-severity threshold values kept for hosts, plus the profile's own ID
 * and its parent profile's ID. A caller loads the Builder from a ContainerControlSecurityProfile
 * and then calls build(). build() sets the category and name, runs the base build, copies every
 * value into a new event and validates it. Only containerControlState and securityProfileID are
 * required; parentSecurityProfileID and the action and threshold values may be null.
 */
package com.pelsavio.ds.containercontrol.telemetryevent;

import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * Fields are assigned only in the constructor. They are protected rather than private, so
 * subclasses in this package can read them directly.
 */
public class ContainerControlPolicyConfigurationTelemetryEvent extends TelemetryEvent {

    /**
     * Applied in build(), so every event built here carries this name.
     */
    public static final String EVENT_NAME = "ContainerControlPolicyConfigurationMetricEvent";

    /**
     * Boxed Integers keep unset values as null, which validate() relies on to detect a missing
     * state.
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
    protected Integer securityProfileID;
    /**
     * Not checked by validate(), so a profile with no parent still produces a valid event with
     * this left null.
     */
    protected Integer parentSecurityProfileID;

    /**
     * Called only from Builder.build() with that builder, so the null check passes on that path.
     */
    protected ContainerControlPolicyConfigurationTelemetryEvent(Builder builder) throws ValidationException {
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
                this.securityProfileID = builder.securityProfileID;
                this.parentSecurityProfileID = builder.parentSecurityProfileID;
            }
        }
        catch(Exception e){
            // Any runtime failure during the copy is rethrown as the checked ValidationException
            // that build() declares.
            throw new ValidationException(e);
        }
    }

    /**
     * Builder class that builds instances of ContainerControlPolicyConfigurationTelemetryEvent
     */
    public static class Builder extends TelemetryEvent.Builder<Builder>{

        /**
         * All fourteen values stay null until withContainerControlSecurityProfile is called.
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
        protected Integer securityProfileID;
        protected Integer parentSecurityProfileID;

        /**
         * Copies fourteen values from the profile and returns this builder for chaining. A null
         * profile throws NullPointerException here, and calling it again replaces all earlier
         * values.
         */
        public Builder withContainerControlSecurityProfile(ContainerControlSecurityProfile containerControlSecurityProfile) {
            this.containerControlState = containerControlSecurityProfile.getContainerControlState();
            this.unscannedImagesAction = containerControlSecurityProfile.getUnscannedImagesAction();
            this.vulExceedThresholdAction = containerControlSecurityProfile.getVulExceedThresholdAction();
            this.vulThresholdCriticalCount = containerControlSecurityProfile.getVulnerabilitiesThresholdCriticalCount();
            this.vulThresholdDefCon1Count = containerControlSecurityProfile.getVulnerabilitiesThresholdDefCon1Count();
            this.vulThresholdHighCount = containerControlSecurityProfile.getVulnerabilitiesThresholdHighCount();
            this.vulThresholdMediumCount = containerControlSecurityProfile.getVulnerabilitiesThresholdMediumCount();
            this.vulThresholdLowCount = containerControlSecurityProfile.getVulnerabilitiesThresholdLowCount();
            this.vulThresholdNegligibleCount = containerControlSecurityProfile.getVulnerabilitiesThresholdNegligibleCount();
            this.vulThresholdUnknownCount = containerControlSecurityProfile.getVulnerabilitiesThresholdUnknownCount();
            this.malwareDetectedAction = containerControlSecurityProfile.getMalwareDetectedAction();
            this.privilegedContainerAction = containerControlSecurityProfile.getPrivilegedContainerAction();
            // The event's securityProfileID is the profile's container control security profile
            // ID, which validate() requires.
            this.securityProfileID = containerControlSecurityProfile.getContainerControlSecurityProfileID();
            this.parentSecurityProfileID = containerControlSecurityProfile.getParentSecurityProfileID();
            return this;
        }

        @Override
        public ContainerControlPolicyConfigurationTelemetryEvent build() throws ValidationException {
            // Name and category are set before super.build() so that the base build sees both;
            // their relative order does not matter.
            this.withName(EVENT_NAME);
            this.withCategory("CCTRL");
            // The base result is not used; the typed event is created below from this same
            // builder.
            super.build();
            ContainerControlPolicyConfigurationTelemetryEvent event = new ContainerControlPolicyConfigurationTelemetryEvent(this);
            // Runs after every value is copied, so a builder that was never given a profile fails
            // here on containerControlState.
            event.validate();
            return event;
        }

        /**
         * Returning the concrete type keeps inherited chaining calls on this Builder.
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

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    public Integer getParentSecurityProfileID() {
        return parentSecurityProfileID;
    }

    /**
     * Checks containerControlState before securityProfileID and throws on the first one that is
     * null.
     */
    public void validate() throws ValidationException {
        if (this.containerControlState == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid containerControlState");
        }
        if (this.securityProfileID==null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid securityProfileID");
        }
    }
}
