/*
 * Works out an intrusion prevention rule's effective settings by laying an override over the
 * rule's own values, and keeps those overrides in step with API requests. Each instance setter
 * keeps only the first non-null value it receives, so applyOverride must run before applyRule:
 * override values win and rule values fill whatever is still null. The static update and reset
 * methods write request values into a PayloadFilter2Override and report whether anything changed.
 * The validate methods reject requests that alter read-only rule fields, set alerts or logging
 * options without logging, or misuse recommendationsMode.
 */
package com.pelsavio.ds.api.base.intrusionpreventionrule.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.api.utils.ReadOnlyFieldUtility;
import com.pelsavio.ds.api.utils.RecommendationsModeUtility;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import org.apache.commons.lang3.ObjectUtils;

public class IntrusionPreventionRuleWithOverrides {

    /**
     * True as soon as any of the nine effective fields is non-null; the rule reference is not
     * considered.
     */
    public boolean hasOverrides() {
        if (mode != null) return true;
        if (loggingDisabled != null) return true;
        if (generateEventOnPacketDrop != null) return true;
        if (alwaysIncludePacketData != null) return true;
        if (debugModeEnabled != null) return true;
        if (alertEnabled != null) return true;
        if (scheduleID != null) return true;
        if (contextID != null) return true;
        if (recommendationsMode != null) return true;

        return false;
    }

    /**
     * Stored only through setRule and, unlike the other fields, replaced on every call.
     */
    private PayloadFilter2 rule = null;
    /**
     * These fields start null, meaning not yet decided; the first non-null value written by
     * applyOverride or applyRule fixes each one.
     */
    private Integer mode = null;
    private Boolean loggingDisabled = null;
    private Boolean generateEventOnPacketDrop = null;
    private Boolean alwaysIncludePacketData = null;
    private Boolean debugModeEnabled = null;
    private Boolean alertEnabled = null;
    private Integer scheduleID = null;
    private Integer contextID = null;
    private Integer recommendationsMode = null;

    public PayloadFilter2 getRule() {
        return rule;
    }

    public void setRule(PayloadFilter2 rule) {
        this.rule = rule;
    }

    public Integer getMode() {
        return mode;
    }

    /**
     * Write-once, as are the other setters below: a null argument leaves the field open, and once
     * a value is held later calls are ignored, e.g. setMode(1) then setMode(0) leaves 1.
     */
    public void setMode(Integer mode) {
        if (this.mode == null) {
            this.mode = mode;
        }
    }

    public Boolean getLoggingDisabled() {
        return loggingDisabled;
    }

    public void setLoggingDisabled(Boolean loggingDisabled) {
        if (this.loggingDisabled == null) {
            this.loggingDisabled = loggingDisabled;
        }
    }

    public Boolean getGenerateEventOnPacketDrop() {
        return generateEventOnPacketDrop;
    }

    public void setGenerateEventOnPacketDrop(Boolean generateEventOnPacketDrop) {
        if (this.generateEventOnPacketDrop == null) {
            this.generateEventOnPacketDrop = generateEventOnPacketDrop;
        }
    }

    public Boolean getAlwaysIncludePacketData() {
        return alwaysIncludePacketData;
    }

    public void setAlwaysIncludePacketData(Boolean alwaysIncludePacketData) {
        if (this.alwaysIncludePacketData == null) {
            this.alwaysIncludePacketData = alwaysIncludePacketData;
        }
    }

    public Boolean getDebugModeEnabled() {
        return debugModeEnabled;
    }

    public void setDebugModeEnabled(Boolean debugModeEnabled) {
        if (this.debugModeEnabled == null) {
            this.debugModeEnabled = debugModeEnabled;
        }
    }

    public Boolean getAlertEnabled() {
        return alertEnabled;
    }

    public void setAlertEnabled(Boolean alertEnabled) {
        if (this.alertEnabled == null) {
            this.alertEnabled = alertEnabled;
        }
    }

    public Integer getScheduleID() {
        return scheduleID;
    }

    public void setScheduleID(Integer scheduleID) {
        if (this.scheduleID == null) {
            this.scheduleID = scheduleID;
        }
    }

    public Integer getContextID() {
        return contextID;
    }

    public void setContextID(Integer contextID) {
        if (this.contextID == null) {
            this.contextID = contextID;
        }
    }

    public Integer getRecommendationsMode() {
        return recommendationsMode;
    }

    public void setRecommendationsMode(Integer recommendationsMode) {
        if (this.recommendationsMode == null) {
            this.recommendationsMode = recommendationsMode;
        }
    }

    /**
     * Updates an override based on the fields in an IntrusionPreventionRule
     * request. Returns a flag indicating whether the override is new or any of
     * its values were changed.
     */
    public static boolean update(PayloadFilter2Override override, IntrusionPreventionRule rule, PayloadFilter2 payloadFilter) throws ValidationException {
        // A new override always counts as a change
        boolean updated = override.isNew();

        // detectOnly maps onto mode, with true storing 1 and false storing 0; e.g. a request with
        // detectOnly true against an override whose mode is null sets mode 1 and marks the call
        // updated, while repeating the same request changes nothing.
        if (rule.isDetectOnly() != null) {
            if (rule.isDetectOnly()) {
                if (ObjectUtils.notEqual(1, override.getMode())) {
                    override.setMode(1);
                    updated = true;
                }
            } else {
                if (ObjectUtils.notEqual(0, override.getMode())) {
                    override.setMode(0);
                    updated = true;
                }
            }
        }

        // Logging options are accepted only alongside eventLoggingDisabled; any change in this
        // group also sets the override's log flag, which is what makes applyOverride copy the four
        // logging values.
        if (rule.isEventLoggingDisabled() != null) {
            boolean eventLoggingUpdated = false;
            // A change to the logging state, or a logging override not yet in force, clears the
            // three dependent options. When logging is
            // re-enabled, any option the request omits ends up false rather than keeping its old
            // value.
            if (!override.getOverrideLog() || rule.isEventLoggingDisabled() != override.getDisableLog()) {
                override.setDisableLog(rule.isEventLoggingDisabled());
                eventLoggingUpdated = true;

                // Changing the logging state resets the dependent logging options
                override.setLogPacketDrop(false);
                override.setIncludePacketData(false);
                override.setDebugMode(false);
            }

            // With logging disabled, any of the three dependent options in the request is an
            // error, even one that would only set the value to false.
            if (rule.isEventLoggingDisabled()) {
                // Event logging is disabled and we expect nothing to be given to us
                if ((rule.isGenerateEventOnPacketDrop() != null) || (rule.isAlwaysIncludePacketData() != null) || (rule.isDebugModeEnabled() != null)) {
                    // We are disabling event logging but some data was given for configuring that logging
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilterOverride.cannotConfigureFieldsWithoutLogging"));
                }
            } else {
                // Event logging is enabled

                if (rule.isGenerateEventOnPacketDrop() != null) {
                    // Compared against the override's current value, which the reset above may
                    // already have set to false; e.g. re-enabling logging with
                    // generateEventOnPacketDrop true stores true again after that reset and counts
                    // as a change.
                    if (rule.isGenerateEventOnPacketDrop() != override.getLogPacketDrop()) {
                        override.setLogPacketDrop(rule.isGenerateEventOnPacketDrop());
                        eventLoggingUpdated = true;
                    }
                }

                if (rule.isAlwaysIncludePacketData() != null) {
                    if (rule.isAlwaysIncludePacketData() != override.getIncludePacketData()) {
                        override.setIncludePacketData(rule.isAlwaysIncludePacketData());
                        eventLoggingUpdated = true;
                    }
                }

                if (rule.isDebugModeEnabled() != null) {
                    if (rule.isDebugModeEnabled() != override.getDebugMode()) {
                        override.setDebugMode(rule.isDebugModeEnabled());
                        eventLoggingUpdated = true;
                    }
                }
            }

            // The log flag is set only when something in the logging group actually changed, so
            // resending the logging state of an override that is already in force leaves updated
            // as it was.
            if (eventLoggingUpdated) {
                override.setOverrideLog(true);
                updated = true;
            }
        } else {
            // Without eventLoggingDisabled in the request, any dependent logging option is
            // rejected rather than applied to the existing logging override.
            if (rule.isGenerateEventOnPacketDrop() != null) throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilterOverride.cannotConfigureFieldsWithoutLogging"));
            if (rule.isAlwaysIncludePacketData() != null) throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilterOverride.cannotConfigureFieldsWithoutLogging"));
            if (rule.isDebugModeEnabled() != null) throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilterOverride.cannotConfigureFieldsWithoutLogging"));
        }

        // A null alertEnabled leaves the override's alert untouched; only a differing value is
        // written.
        if (rule.isAlertEnabled() != null && ObjectUtils.notEqual(rule.isAlertEnabled(), override.getAlert())) {
            override.setAlert(rule.isAlertEnabled());
            updated = true;
        }
        // A schedule ID of 0 removes the override's ID and its flag, while any other value stores
        // the ID and turns the flag on; e.g. sending 5 to an override that holds ID 5 with the
        // flag off changes only the flag but still reports updated.
        if (rule.getScheduleID() != null) {
            if (rule.getScheduleID() == 0) {
                // 0 clears the schedule override
                if (override.getScheduleID() != null) {
                    // Nothing is cleared when the override holds no schedule ID, even if its flag
                    // is on.
                    override.setScheduleID(null);
                    override.setOverrideSchedule(false);
                    updated = true;
                }
            } else {
                if (ObjectUtils.notEqual(rule.getScheduleID(), override.getScheduleID())) {
                    override.setScheduleID(rule.getScheduleID());
                    updated = true;
                }
                if (!override.getOverrideSchedule()) {
                    override.setOverrideSchedule(true);
                    updated = true;
                }
            }
        }
        // Follows the same rules as the schedule block, applied to the rule context ID and its
        // flag.
        if (rule.getContextID() != null) {
            if (rule.getContextID() == 0) {
                // 0 clears the rule context override
                if (override.getRuleContextID() != null) {
                    override.setRuleContextID(null);
                    override.setOverrideRuleContext(false);
                    updated = true;
                }
            } else {
                if (ObjectUtils.notEqual(rule.getContextID(), override.getRuleContextID())) {
                    override.setRuleContextID(rule.getContextID());
                    updated = true;
                }
                if (!override.getOverrideRuleContext()) {
                    override.setOverrideRuleContext(true);
                    updated = true;
                }
            }
        }

        // The requested recommendationsMode is applied only when
        // payloadFilter.isRecommendationsIgnorable() is true; otherwise it is dropped here without
        // an error.
        if (payloadFilter.isRecommendationsIgnorable()) {
            if (rule.getRecommendationsMode() != null) {
                // Compared by getValue(), so resending the current mode does not count as a
                // change.
                if (ObjectUtils.notEqual(rule.getRecommendationsMode().getValue(), override.getRecommendationsMode())) {
                    override.setRecommendationsMode(rule.getRecommendationsMode().getValue());
                    updated = true;
                }
            }
        }

        // Also true for a new override, even when no field was written.
        return updated;
    }

    /**
     * Resets the override so that it has no stored overriding values and its
     * override flags are false. The flag indicates whether or not any change
     * was made.
     */
    public static boolean reset(PayloadFilter2Override override) {
        // Flags are turned off, but scheduleID, ruleContextID and the stored logging values are
        // left in place; applyOverride ignores them while their flags are false.
        boolean updated = false;
        if (override.getMode() != null) {
            override.setMode(null);
            updated = true;
        }
        if (override.getOverrideLog()) {
            override.setOverrideLog(false);
            updated = true;
        }
        if (override.getOverrideSchedule()) {
            override.setOverrideSchedule(false);
            updated = true;
        }
        if (override.getOverrideRuleContext()) {
            override.setOverrideRuleContext(false);
            updated = true;
        }
        if (override.getAlert() != null) {
            override.setAlert(null);
            updated = true;
        }
        if (override.getRecommendationsMode() != null) {
            override.setRecommendationsMode(null);
            updated = true;
        }
        return updated;
    }

    /**
     * Must run before applyRule on the same instance, because the write-once setters keep
     * whichever value arrives first. Mode, alert and recommendationsMode pass straight through, so
     * a null override value leaves the field open for the rule's value; logging, schedule and
     * context are copied only when their override flag is set.
     */
    public void applyOverride(PayloadFilter2Override override) {
        setMode(override.getMode());
        if (override.getOverrideLog()) {
            setLoggingDisabled(override.getDisableLog());
            setGenerateEventOnPacketDrop(override.getLogPacketDrop());
            setAlwaysIncludePacketData(override.getIncludePacketData());
            setDebugModeEnabled(override.getDebugMode());
        }
        setAlertEnabled(override.getAlert());
        if (override.getOverrideSchedule()) {
            setScheduleID(override.getScheduleID());
        }
        if (override.getOverrideRuleContext()) {
            setContextID(override.getRuleContextID());
        }
        setRecommendationsMode(override.getRecommendationsMode());
    }

    /**
     * Fills each field still null with the rule's own value, and fields already set by
     * applyOverride keep the override. Calling this first would lock in the rule values and turn a
     * later applyOverride into a no-op.
     */
    public void applyRule(PayloadFilter2 payloadFilter) {
        setMode(payloadFilter.getMode());
        setLoggingDisabled(payloadFilter.getDisableLog());
        setGenerateEventOnPacketDrop(payloadFilter.getLogPacketDrop());
        setAlwaysIncludePacketData(payloadFilter.getIncludePacketData());
        setDebugModeEnabled(payloadFilter.getDebugMode());
        setAlertEnabled(payloadFilter.getAlert());
        setScheduleID(payloadFilter.getScheduleID());
        setContextID(payloadFilter.getRuleContextID());
        setRecommendationsMode(payloadFilter.getRecommendationsMode());
    }

    /**
     * Throws when the override would turn alerts on while logging is disabled.
     */
    public static void validateOverride(PayloadFilter2 payloadFilter, PayloadFilter2Override override) throws ValidationException {
        // Apply the override to the rule to check the resulting state
        override.applyTo(payloadFilter, true);

        // Enabling alert with logging disabled is invalid
        if (override.getAlert() != null /*overriding is occurring*/) {
            // Runs after applyTo so getDisableLog reads the logging state with the override
            // applied, not only the rule's stored setting.
            if (payloadFilter.getDisableLog()/*logging is disabled in the rule*/ && override.getAlert()/*trying to enable alert*/) {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilterOverride.cannotEnableAlertsWithoutLogging"));
            }
        }
    }

    /**
     * Each call compares a stored rule value with the matching request value under the given field
     * name, and a mismatch surfaces as ValidationException; detectOnly is compared as whether the
     * stored mode equals MODE_PASSIVE.
     */
    public static void validateReadOnlyFields(final PayloadFilter2 payloadFilter, final IntrusionPreventionRule requestIntrusionPreventionRule)
            throws ValidationException {

        // Validate ID
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getPayloadFilter2ID(), requestIntrusionPreventionRule.getID(), "ID");
        // Validate name
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getName(), requestIntrusionPreventionRule.getName(), "name");
        // Validate description
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getDescription(), requestIntrusionPreventionRule.getDescription(), "description");
        // Validate applicationTypeID
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getConnectionTypeID(), requestIntrusionPreventionRule.getApplicationTypeID(), "applicationTypeID");
        // Validate priority
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getPriority(), requestIntrusionPreventionRule.getPriority(), "priority");
        // Validate severity
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getSeverity(), requestIntrusionPreventionRule.getSeverity(), "severity");
        // Validate mode
        ReadOnlyFieldUtility.validateReadOnlyField((payloadFilter.getMode() == PayloadFilter2.MODE_PASSIVE), requestIntrusionPreventionRule.isDetectOnly(), "detectOnly");
        // Validate type
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getType(), requestIntrusionPreventionRule.getType(), "type");
        // Validate originalIssue
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getOriginalIssue(), requestIntrusionPreventionRule.getOriginalIssue(), "originalIssue");
        // Validate lastUpdated
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getIssued(), requestIntrusionPreventionRule.getLastUpdated(), "lastUpdated");
        // Validate identifier
        ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getIdentifier(), requestIntrusionPreventionRule.getIdentifier(), "identifier");

        // Validate authoritative optional fields and check that they match the current rule values.
        if (payloadFilter.isAuthoritative()) {
            // CVE stays null when the cache string is empty, so the request is then compared
            // against null rather than an empty array.
            String[] cve = null;

            String cveString = payloadFilter.getCVECache();

            // Splits on commas and any whitespace around them, e.g. "a , b,c" becomes [a, b, c].
            if (!cveString.isEmpty())
                cve = cveString.split("\\s*,\\s*");

            // Validate CVE
            ReadOnlyFieldUtility.validateReadOnlyField(cve, requestIntrusionPreventionRule.getCVE(), "CVE");
            // Validate CVSSScore
            ReadOnlyFieldUtility.validateReadOnlyField(payloadFilter.getCvssScore().toString(), requestIntrusionPreventionRule.getCVSSScore(), "CVSSScore");
        }

    }

    /**
     * Checks only run when the request carries recommendationsMode; a missing value passes.
     */
    public static void validateRecommendationsMode(final PayloadFilter2 payloadFilter, final IntrusionPreventionRule requestIntrusionPreventionRule)
            throws ValidationException {

        if (requestIntrusionPreventionRule.getRecommendationsMode() != null) {
            // Only authoritative intrusion prevention rules can update the recommendationsMode field
            if (!payloadFilter.isAuthoritative()) {
                // Rules that are not authoritative may not set the field at all.
                throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
            }

            // The recommendationsMode field must be a valid value
            if (!RecommendationsModeUtility.isValidMode(requestIntrusionPreventionRule.getRecommendationsMode().getValue())) {
                // The message gives the requested mode in lower case, followed by the accepted
                // modes from RecommendationsModeUtility.
                throw new ValidationException(PlatformResources.ERROR_INVALID_RECOMMENDATIONSMODE.setFormatObjects(
                        requestIntrusionPreventionRule.getRecommendationsMode().toString().toLowerCase(),
                        RecommendationsModeUtility.getValidModesString()
                ));
            }
        }
    }
}
