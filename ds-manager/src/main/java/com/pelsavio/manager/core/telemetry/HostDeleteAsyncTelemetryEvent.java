/*
 * Describes a background clean-up after computers were deleted as a telemetry event built through
 * the nested Builder. The Builder presets only the name "HostDeleteAsync", leaving the category to
 * the caller, and gathers duration, host count, a success flag and the host id list. build() runs
 * the base build, copies the builder into the event through the protected constructor and calls
 * the inherited validate(), since no override here adds checks.
 */
package com.pelsavio.manager.core.telemetry;

import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import java.util.List;

/**
 * The clean-up a module runs in the background after computers were deleted: how many, how long
 * it took and whether it succeeded.
 */
public class HostDeleteAsyncTelemetryEvent extends TelemetryEvent {
    private final Long duration;
    private final Integer hostsNum;
    private final Boolean asyncDeletedSuccess;
    /**
     * Holds the caller's list reference itself, so later changes to that list show through
     * getHostIds().
     */
    private final List<Integer> hostIds;

    protected HostDeleteAsyncTelemetryEvent(Builder builder) {
        super(builder);
        this.duration = builder.duration;
        this.hostsNum = builder.hostsNum;
        this.asyncDeletedSuccess = builder.asyncDeletedSuccess;
        this.hostIds = builder.hostIds;
    }

    public Long getDuration() {
        return duration;
    }

    public Integer getHostsNum() {
        return hostsNum;
    }

    public Boolean getAsyncDeletedSuccess() {
        return asyncDeletedSuccess;
    }

    public List<Integer> getHostIds() {
        return hostIds;
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {
        private Long duration;
        private Integer hostsNum;
        private Boolean asyncDeletedSuccess;
        private List<Integer> hostIds;

        public Builder() {
            withName("HostDeleteAsync");
        }

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * Primitive parameters here and in withHostsNum and withAsyncDeletedSuccess mean these
         * fields are null only if their setter was never called.
         */
        public Builder withDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * The count is stored independently of hostIds; nothing checks that it matches the list
         * size.
         */
        public Builder withHostsNum(int hostsNum) {
            this.hostsNum = hostsNum;
            return this;
        }

        public Builder withAsyncDeletedSuccess(boolean asyncDeletedSuccess) {
            this.asyncDeletedSuccess = asyncDeletedSuccess;
            return this;
        }

        public Builder withHostIds(List<Integer> hostIds) {
            this.hostIds = hostIds;
            return this;
        }

        @Override
        public HostDeleteAsyncTelemetryEvent build() throws ValidationException {
            super.build();
            HostDeleteAsyncTelemetryEvent event = new HostDeleteAsyncTelemetryEvent(this);
            event.validate();
            return event;
        }
    }
}
