package com.dranotix.manager.core.alerts.alerttypes.core;

import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

/**
 * An alert type of the core. Each is raised for the computers that have an open active host error of the
 * types mapped to it (AlertManager maps them), so its alert lists those computers and ends when none is left.
 * A dismissible alert dismissed for a computer closes the computer's errors.
 */
public abstract class AlertTypeCore extends AbstractAlertType<Integer> {

    private final String key;
    private final Severity severity;
    private final boolean dismissible;

    protected AlertTypeCore(String key, Severity severity, boolean dismissible) {
        super(PersistentObject.integer0);
        this.key = key;
        this.severity = severity;
        this.dismissible = dismissible;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public boolean isLinkedToHosts() {
        return true;
    }

    @Override
    public boolean isDismissible() {
        return dismissible;
    }

    /**
     * Every core alert type, registered when the core platform starts. A new one is added here.
     */
    public static final AlertTypeCore[] allCoreAlertTypes = {
        new AlertTypeUnableToActivate(),
        new AlertTypeAgentOffline(),
        new AlertTypeUnableToUpdate(),
        new AlertTypeAgentClockChange(),
        new AlertTypeAgentInsufficientDiskSpace(),
        new AlertTypeAgentLogsSuppressed(),
        new AlertTypeAgentEventsTruncated(),
        new AlertTypeAgentAbnormalRestart(),
        new AlertTypeAgentCommunicationsProblem(),
        new AlertTypeDuplicateHostError(),
        new AlertTypeAgentSoftwareUpdateFailed(),
        new AlertTypeAgentVersionMinorIncompatibility(),
        new AlertTypeAgentUpgradeRequired(),
        new AlertTypeAgentUpversionIncompatibility(),
        new AlertTypeAgentUpgradeRecommendedRuleIncompatibility(),
        new AlertTypeHostRebootRequired(),
        new AlertTypeHostRebootRequiredDisableWindowsDefender(),
        new AlertTypeAgentInstallationFailed(),
        new AlertTypeManagerUpgradeRecommendedRuleIncompatability(),
        new AlertTypeMoveUnprotected(),
        new AlertTypeMoveFailed(),
        new AlertTypeApplianceFastpathConnectionFailure(),
        new AlertTypeApplianceFastpathDriverIncompatibility(),
        new AlertTypeMultipleActivatedAppliances(),
        new AlertTypeVmwareToolsNotInstalled(),
        new AlertTypeApplianceMissingSoftwarePackage(),
        new AlertTypeCensusGFRServerDisconnected()
    };
}
