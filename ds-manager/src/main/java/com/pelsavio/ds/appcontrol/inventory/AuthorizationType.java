/*
 * Maps the integer authorization codes of drift records to constants, each carrying a setter that
 * writes a count into the matching field of a drift telemetry event builder. Callers turn a raw
 * code into a constant with fromIsAuthorizedInt, then call setMetric to record that type's count
 * without a switch.
 */
package com.pelsavio.ds.appcontrol.inventory;

import com.pelsavio.ds.appcontrol.metrics.DriftProcessorTelemetryEvent;

import java.util.function.ObjIntConsumer;

public enum AuthorizationType {
    UNAUTHORIZED(0, (builder, count) -> builder.withUnauthorizedDriftCount(count)),
    MAINTENANCE_MODE(1, (builder, count) -> builder.withMaintenanceModeDriftCount(count)),
    MATCHED_BLACKLIST(2, (builder, count) -> builder.withMatchedBlacklistDriftCount(count)),
    MATCHED_WHITELIST(3, (builder, count) -> builder.withMatchedWhitelistDriftCount(count)),
    TRUSTED(4, (builder, count) -> builder.withTrustedDriftCount(count)),
    UNKNOWN(-1, (builder, count) -> builder.withUnknownDriftCount(count));


    private final int typeInt;
    /**
     * Bound per constant, so setMetric dispatches to the right builder field, e.g.
     * TRUSTED.setMetric(b, 7) calls b.withTrustedDriftCount(7).
     */
    private final ObjIntConsumer<DriftProcessorTelemetryEvent.EventBuilder> setMetricFunc;

    AuthorizationType(int typeInt, ObjIntConsumer<DriftProcessorTelemetryEvent.EventBuilder> setMetricFunc) {
        this.typeInt = typeInt;
        this.setMetricFunc = setMetricFunc;
    }

    public void setMetric(DriftProcessorTelemetryEvent.EventBuilder builder, int count) {
        setMetricFunc.accept(builder, count);
    }

    /**
     * Linear scan over values(); any code without a constant, e.g. 9, falls back to UNKNOWN, as
     * does -1 itself.
     */
    public static AuthorizationType fromIsAuthorizedInt(int isAuthorizedInt) {
        for (AuthorizationType authorizationTypeEnum : values()) {
            if (authorizationTypeEnum.typeInt == isAuthorizedInt) {
                return authorizationTypeEnum;
            }
        }
        return UNKNOWN;
    }
}
