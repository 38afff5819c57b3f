package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * Rules assigned to a computer need a newer manager.
 */
public class AlertTypeManagerUpgradeRecommendedRuleIncompatability extends AlertTypeCore {

    public AlertTypeManagerUpgradeRecommendedRuleIncompatability() {
        super("all.alertTypes.managerUpgradeRecommendedRuleIncompatability", Severity.WARNING, false);
    }
}
