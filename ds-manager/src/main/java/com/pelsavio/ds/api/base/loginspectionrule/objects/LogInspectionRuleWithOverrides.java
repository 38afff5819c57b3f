/*
 * Combines a stored log inspection rule with three overridable values (alertEnabled,
 * alertMinimumSeverity and recommendationsMode) and holds static helpers that move API values into
 * a LogInspectionRuleOverride. Each instance setter fills its field only while the field is still
 * null, so whichever source is applied first wins. Calling applyOverride before applyRule lets
 * non-null override values take precedence, with the stored rule filling the gaps. update and
 * reset report through their return value whether the override changed, and the two validate
 * methods check an incoming API rule against the stored one before anything is copied.
 */
package com.pelsavio.ds.api.base.loginspectionrule.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.api.utils.ReadOnlyFieldUtility;
import com.pelsavio.ds.api.utils.RecommendationsModeUtility;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.platform.objects.PlatformResources;

import org.apache.commons.lang3.ObjectUtils;

public class LogInspectionRuleWithOverrides {

    /**
     * The stored rule is kept apart from the three values; setRule replaces it freely, unlike the
     * first-write-wins setters below.
     */
    private com.pelsavio.ds.loginspection.db.LogInspectionRule rule = null;
    private Boolean alertEnabled = null;
    private Integer alertMinimumSeverity = null;
    private Integer recommendationsMode = null;

    public LogInspectionRuleWithOverrides() {
    }
    
    /**
     * True when any of the three values is non-null. The fields do not record their source, so a
     * value filled in by applyRule also counts.
     */
    public boolean hasOverrides() {
        if (alertEnabled != null) {
            return true;
        }
        if (alertMinimumSeverity != null) {
            return true;
        }
        if (recommendationsMode != null) {
            return true;
        }
        return false;
    }

    public com.pelsavio.ds.loginspection.db.LogInspectionRule getRule() {
        return rule;
    }

    public void setRule(com.pelsavio.ds.loginspection.db.LogInspectionRule rule) {
        this.rule = rule;
    }

    public Boolean getAlertEnabled() {
        return alertEnabled;
    }

    /**
     * Assigns only while the field is still null. setAlertEnabled(true) followed by
     * setAlertEnabled(false) leaves true, and a null argument never changes anything.
     */
    public void setAlertEnabled(Boolean alertEnabled) {
        if (this.alertEnabled == null) {
            this.alertEnabled = alertEnabled;
        }
    }

    public Integer getAlertMinimumSeverity() {
        return alertMinimumSeverity;
    }

    /**
     * Same first-write-wins rule: once a severity has been set, later calls are ignored.
     */
    public void setAlertMinimumSeverity(Integer alertMinimumSeverity) {
        if (this.alertMinimumSeverity == null) {
            this.alertMinimumSeverity = alertMinimumSeverity;
        }
    }

    public Integer getRecommendationsMode() {
        return recommendationsMode;
    }

    /**
     * Stores the integer code, for example 2 for IGNORED, rather than the RecommendationsMode
     * enum, and follows the same first-write-wins rule.
     */
    public void setRecommendationsMode(Integer recommendationsMode) {
        if (this.recommendationsMode == null) {
            this.recommendationsMode = recommendationsMode;
        }
    }

    /**
     * Update the override's properties based on the rule.
     * @param override
     * @param rule
     * @return true if any override properties were changed.
     */
    public static boolean update(LogInspectionRuleOverride override, LogInspectionRule rule) {
        // Starts from override.isNew(), so a newly created override is reported as updated even
        // when no field differs.
        boolean updated = override.isNew();
        // A null API value skips the field; otherwise ObjectUtils.notEqual compares with null
        // handled. For example, rule true against override false sets the override's alert to true
        // and marks it updated.
        if ((rule.isAlertEnabled() != null) && ObjectUtils.notEqual(rule.isAlertEnabled(), override.getAlert())) {
            override.setAlert(rule.isAlertEnabled());
            updated = true;
        }
        if ((rule.getAlertMinimumSeverity() != null) && ObjectUtils.notEqual(rule.getAlertMinimumSeverity(), override.getAlertMinSeverity())) {
            override.setAlertMinSeverity(rule.getAlertMinimumSeverity());
            updated = true;
        }
        // Compares the enum's integer code, so a rule sent as "disabled" leads the override to
        // store 3.
        if ((rule.getRecommendationsMode() != null) && ObjectUtils.notEqual(rule.getRecommendationsMode().getValue(), override.getRecommendationsMode())) {
            override.setRecommendationsMode(rule.getRecommendationsMode().getValue());
            updated = true;
        }
        return updated;
    }

    /**
     * Reset the override's properties.
     * @param override
     * @return true if any override properties were changed.
     */
    public static boolean reset(LogInspectionRuleOverride override) {
        // Starts at false, unlike update, so clearing an override whose three fields are already
        // null returns false.
        boolean updated = false;
        if (override.getAlert() != null) {
            override.setAlert(null);
            updated = true;
        }
        if (override.getAlertMinSeverity() != null) {
            override.setAlertMinSeverity(null);
            updated = true;
        }
        if (override.getRecommendationsMode() != null) {
            override.setRecommendationsMode(null);
            updated = true;
        }
        return updated;
    }
    
    /**
     * Must run before applyRule for the override's non-null values to win, because each setter
     * ignores later values.
     */
    public void applyOverride(LogInspectionRuleOverride override) {
        this.setAlertEnabled(override.getAlert());
        this.setAlertMinimumSeverity(override.getAlertMinSeverity());
        this.setRecommendationsMode(override.getRecommendationsMode());
    }
    
    /**
     * Fills only the fields that are still null after any earlier applyOverride, so the stored
     * rule supplies the defaults.
     */
    public void applyRule(com.pelsavio.ds.loginspection.db.LogInspectionRule rule) {        
        this.setAlertEnabled(rule.getAlert());
        this.setAlertMinimumSeverity(rule.getAlertMinSeverity());
        this.setRecommendationsMode(rule.getRecommendationsMode());
    }
    
    /**
     * Checks ID, name, description and both minimum versions for every rule. The four fields
     * checked next are compared only when the stored rule is authoritative. Any mismatch is
     * reported through ValidationException.
     */
    public static void validateReadOnlyFields(com.pelsavio.ds.loginspection.db.LogInspectionRule dbLogInspectionRule, LogInspectionRule logInspectionRule) throws ValidationException {
        ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getLogInspectionRuleID(), logInspectionRule.getID(), "ID");
        ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getName(), logInspectionRule.getName(), "name");
        ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getDescription(), logInspectionRule.getDescription(), "description");
        ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getMinimumAgentVersion(), logInspectionRule.getMinimumAgentVersion(), "minimumAgentVersion");
        ReadOnlyFieldUtility.validateReadOnlyField( dbLogInspectionRule.getMinimumManagerVersion(), logInspectionRule.getMinimumManagerVersion(), "minimumManagerVersion" );

        // For non-authoritative stored rules, the API values of type, originalIssue, lastUpdated
        // and identifier are not compared here.
        if (dbLogInspectionRule.isAuthoritative()) {
            ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getSummaryType(), logInspectionRule.getType(), "type");
            ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getOriginalIssue(), logInspectionRule.getOriginalIssue(), "originalIssue");
            ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getIssued(), logInspectionRule.getLastUpdated(), "lastUpdated");
            ReadOnlyFieldUtility.validateReadOnlyField(dbLogInspectionRule.getIdentifier(), logInspectionRule.getIdentifier(), "identifier");
        }
    }
    
    /**
     * A null recommendationsMode passes without any check.
     */
    public static void validateRecommendationsMode(com.pelsavio.ds.loginspection.db.LogInspectionRule dbLogInspectionRule, LogInspectionRule logInspectionRule) throws ValidationException {
        if (logInspectionRule.getRecommendationsMode() != null) {
            // Only authoritative rules may have recommendationsMode set
            if (!dbLogInspectionRule.isAuthoritative()) {
                throw new ValidationException( PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
            }
            // The rejection message uses the constant's lowercased name, for example "unknown" for
            // UNKNOWN, followed by the list of valid modes from the utility.
            if (!RecommendationsModeUtility.isValidMode(logInspectionRule.getRecommendationsMode().getValue())) {
                throw new ValidationException(
                        PlatformResources.ERROR_INVALID_RECOMMENDATIONSMODE.setFormatObjects(logInspectionRule.getRecommendationsMode().toString().toLowerCase(),
                                RecommendationsModeUtility.getValidModesString()));
            }
        }
    }
}
