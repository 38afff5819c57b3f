package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * Telemetry event describing a change of the visibility of empty host groups.
 */
public class HostGroupVisibilityTelemetryEvent extends TelemetryEvent {
    public static final String EVENT_NAME = "HostGroupVisibilityChange";
    
    private Boolean emptyGroupsVisible;
    private Integer administratorId;
    
    protected HostGroupVisibilityTelemetryEvent(Builder builder) {
        super(builder);
        this.emptyGroupsVisible = builder.emptyGroupsVisible;
        this.administratorId = builder.administratorId;
    }
    
    /**
     * Builder object for creating a HostGroupVisibilityTelemetryEvent
     * instance.
     */
    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private Boolean emptyGroupsVisible;
        private Integer administratorId;
        
        /**
         * Sets whether or not empty host groups are visible to the administrators.
         * @param emptyGroupsVisible  true if the empty groups will be visible
         * @return reference to this instance 
         */
        public Builder withEmptyGroupsVisible(Boolean emptyGroupsVisible) {
            this.emptyGroupsVisible = emptyGroupsVisible;
            return this;
        }
        
        /**
         * Sets the ID of the administrator for which the host group
         * visibility change happened.
         * @param administratorId  database ID of the administrator
         * @return reference to this instance
         */
        public Builder withAdministratorId(Integer administratorId) {
            this.administratorId = administratorId;
            return this;
        }
        
        /**
         * Builds a HostGroupVisibilityTelemetryEvent instance from the 
         * attributes in this builder.
         * @return HostGroupVisibilityTelemetryEvent instance
         * @throws ValidationException  thrown if any required attributes missing
         */
        @Override
        public HostGroupVisibilityTelemetryEvent build() throws ValidationException {
            // Category and name are fixed here, overriding any earlier calls, and are set before
            // super.build() runs.
            withCategory(DSTelemetryUtils.Category.UI);
            withName(EVENT_NAME);
            super.build();
            
            // The result of super.build() is not used. The event is made from this builder and
            // then checked for its own required fields.
            HostGroupVisibilityTelemetryEvent event = new HostGroupVisibilityTelemetryEvent(this);
            event.validate();
            return event;
        }

        @Override
        public Builder getThis() {
            return this;
        }
    }
    
    public Boolean isEmptyGroupsVisible() {
        return this.emptyGroupsVisible;
    }
    
    public Integer getAdministratorId() {
        return this.administratorId;
    }
    
    /**
     * Validates that the required attributes are set and accounted for.
     * @throws ValidationException when any required attributes are missing
     */
    public void validate() throws ValidationException {
        if (emptyGroupsVisible == null) {
            throw new ValidationException("HostGroupVisibilityTelemetryEvent must have a valid 'emptyGroupsVisible' value");
        }
        
        if (administratorId == null) {
            throw new ValidationException("HostGroupVisibilityTelemetryEvent must have a valid 'administratorId'");
        }
    }
}
