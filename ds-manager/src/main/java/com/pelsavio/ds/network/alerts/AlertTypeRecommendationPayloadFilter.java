/*
 * Deprecated alert type for payload filter recommendations that only changes the DPI alert type's
 * key and deprecated flag.
 */
package com.pelsavio.ds.network.alerts;

public class AlertTypeRecommendationPayloadFilter extends AlertTypeDPI {

    @Override
    public String getKey() {
        return "all.alertTypes.recommendationPayloadFilter";
    }

    @Override
    public boolean isDeprecated() {
        return true;
    }

}
