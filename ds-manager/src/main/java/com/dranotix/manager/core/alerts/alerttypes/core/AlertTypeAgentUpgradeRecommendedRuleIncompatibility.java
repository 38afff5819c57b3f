package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * Rules assigned to a computer need a newer agent than it runs.
 */
public class AlertTypeAgentUpgradeRecommendedRuleIncompatibility extends AlertTypeCore {

    public AlertTypeAgentUpgradeRecommendedRuleIncompatibility() {
        super("all.alertTypes.agentUpgradeRecommendedRuleIncompatibility", Severity.WARNING, false);
    }
}
