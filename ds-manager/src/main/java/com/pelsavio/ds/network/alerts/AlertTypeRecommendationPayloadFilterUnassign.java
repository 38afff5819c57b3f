/*
 * Deprecated alert type for payload filter unassignment recommendations; only its key and
 * deprecated flag differ from the DPI alert type.
 */
package com.pelsavio.ds.network.alerts;

public class AlertTypeRecommendationPayloadFilterUnassign extends AlertTypeDPI {

    @Override
    public String getKey() {
        return "all.alertTypes.recommendationPayloadFilterUnassign";
    }

    @Override
    public boolean isDeprecated() {
        return true;
    }
}
