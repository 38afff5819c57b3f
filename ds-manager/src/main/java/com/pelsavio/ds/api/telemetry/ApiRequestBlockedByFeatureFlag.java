/*
 * Builds a telemetry event recording an API request that a feature flag blocked, carrying the
 * request's method name. The nested builder collects the method. build() then sets the category
 * and event name, lets the parent builder run, constructs the event from the builder's fields and
 * validates it before returning it.
 */
package com.pelsavio.ds.api.telemetry;

import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import org.apache.commons.lang3.StringUtils;

public class ApiRequestBlockedByFeatureFlag extends TelemetryEvent {

    private static final String EVENT_NAME = "ApiRequestBlockedByFeatureFlag";
    private String method;

    protected ApiRequestBlockedByFeatureFlag(ApiRequestBlockedByFeatureFlag.Builder builder) {
        super(builder);
        this.method = builder.method;
    }

    public static class Builder extends TelemetryEvent.Builder<ApiRequestBlockedByFeatureFlag.Builder> {
        private String method;

        public ApiRequestBlockedByFeatureFlag.Builder withMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public ApiRequestBlockedByFeatureFlag build() throws ValidationException {
            // Set on every build, so any category or name a caller set earlier on this builder is
            // overwritten.
            withCategory(DSTelemetryUtils.Category.FEATURE_FLAG);
            withName(EVENT_NAME);
            super.build();
            ApiRequestBlockedByFeatureFlag event = new ApiRequestBlockedByFeatureFlag(this);
            // Validation runs on the finished event; when it throws, no event is returned to the
            // caller.
            event.validate();
            return event;
        }

        @Override
        public ApiRequestBlockedByFeatureFlag.Builder getThis() {
            return this;
        }
    }

    public String getMethod() {
        return method;
    }

    public void validate() throws ValidationException {
        // StringUtils.isEmpty rejects null and "", but a whitespace-only method such as " "
        // passes.
        if (StringUtils.isEmpty(method)) {
            throw new ValidationException(EVENT_NAME + " must have a valid method");
        }

    }
}
