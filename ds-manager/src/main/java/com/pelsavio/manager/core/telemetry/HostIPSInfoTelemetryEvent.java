/*
 * Carries one computer's intrusion prevention status and rule-assignment counts as a telemetry
 * event. Values are gathered on the nested Builder, whose constructor sets the event name and
 * category. build() then creates the event from the builder and validates it, so a caller only
 * ever receives an event whose hostID is set. The event's fields are final and have getters only.
 */
package com.pelsavio.manager.core.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

/**
 * The intrusion prevention state of one computer and how many IPS rules are assigned to it, on
 * the computer, on its policy or on both.
 */
public class HostIPSInfoTelemetryEvent extends TelemetryEvent {
    /**
     * The only field validate() requires. The others stay null when their setter is never called.
     */
    private final Integer hostID;
    private final String IPSStatus;
    private final Boolean autoImplementingRules;
    private final Integer assignedOnPolicyRulesCount;
    private final Integer assignedOnHostRulesCount;
    private final Integer assignedOnBothHostAndPolicyRulesCount;

    /**
     * Protected, so events come from Builder.build(), which validates the event right after this
     * copy.
     */
    protected HostIPSInfoTelemetryEvent(Builder builder) {
        super(builder);
        this.hostID = builder.hostID;
        this.IPSStatus = builder.IPSStatus;
        this.autoImplementingRules = builder.autoImplementingRules;
        this.assignedOnPolicyRulesCount = builder.assignedOnPolicyRulesCount;
        this.assignedOnHostRulesCount = builder.assignedOnHostRulesCount;
        this.assignedOnBothHostAndPolicyRulesCount = builder.assignedOnBothHostAndPolicyRulesCount;
    }

    public Integer getHostID() {
        return hostID;
    }

    public String getIPSStatus() {
        return IPSStatus;
    }

    public Boolean getAutoImplementingRules() {
        return autoImplementingRules;
    }

    public Integer getAssignedOnPolicyRulesCount() {
        return assignedOnPolicyRulesCount;
    }

    public Integer getAssignedOnHostRulesCount() {
        return assignedOnHostRulesCount;
    }

    public Integer getAssignedOnBothHostAndPolicyRulesCount() {
        return assignedOnBothHostAndPolicyRulesCount;
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();
        if (hostID == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have a hostID");
        }
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private Integer hostID;
        private String IPSStatus;
        private Boolean autoImplementingRules;
        private Integer assignedOnPolicyRulesCount;
        private Integer assignedOnHostRulesCount;
        private Integer assignedOnBothHostAndPolicyRulesCount;

        /**
         * A new builder starts with name HostIPSInfo and category IPS, set through the inherited
         * builder methods.
         */
        public Builder() {
            withName("HostIPSInfo");
            withCategory("IPS");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * Takes an Integer, so null can be passed here. It is then rejected with a
         * ValidationException when build() runs.
         */
        public Builder withHostID(Integer hostID) {
            this.hostID = hostID;
            return this;
        }

        public Builder withIPSStatus(String IPSStatus) {
            this.IPSStatus = IPSStatus;
            return this;
        }

        /**
         * Primitive parameters box on assignment, so a flag or count that was set is never null.
         * Only an unset one is.
         */
        public Builder withAutoImplementingRules(boolean autoImplementingRules) {
            this.autoImplementingRules = autoImplementingRules;
            return this;
        }

        public Builder withAssignedOnPolicyRulesCount(int assignedOnPolicyRulesCount) {
            this.assignedOnPolicyRulesCount = assignedOnPolicyRulesCount;
            return this;
        }

        public Builder withAssignedOnHostRulesCount(int assignedOnHostRulesCount) {
            this.assignedOnHostRulesCount = assignedOnHostRulesCount;
            return this;
        }

        public Builder withAssignedOnBothHostAndPolicyRulesCount(int assignedOnBothHostAndPolicyRulesCount) {
            this.assignedOnBothHostAndPolicyRulesCount = assignedOnBothHostAndPolicyRulesCount;
            return this;
        }

        @Override
        public HostIPSInfoTelemetryEvent build() throws ValidationException {
            super.build();
            HostIPSInfoTelemetryEvent event = new HostIPSInfoTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
