/*
 * Holds an integrity monitoring rule with its effective alert, real-time and recommendations-mode
 * values, each of which can be filled only once while it is still null. Because of that set-once
 * rule, calling applyOverride before applyRule makes every non-null override value win, and the
 * rule fills only the fields the override left null. The static helpers work on stored overrides
 * and requests: update copies the non-null request values onto an override, reset clears an
 * override, and the two validate methods reject requests that change read-only fields or set a
 * recommendations mode where it is not allowed.
 */
package com.pelsavio.ds.api.base.integritymonitoringrule.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.api.utils.ReadOnlyFieldUtility;
import com.pelsavio.ds.api.utils.RecommendationsModeUtility;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.platform.objects.PlatformResources;

import org.apache.commons.lang3.ObjectUtils;

public class IntegrityMonitoringRuleWithOverrides
{
	private IntegrityRule rule = null;
	/**
	 * For these three fields, null means no value yet; once a field holds a non-null value, its
	 * setter ignores any later call.
	 */
	private Boolean alertEnabled = null;
	private Boolean realTimeEnabled = null;
	private Integer recommendationsMode = null;

	/**
	 * Reports true when any of the three values is non-null, whether it came from an override or
	 * from the rule through applyRule.
	 */
	public boolean hasOverrides()
	{
		if (this.alertEnabled != null)
			return true;
		if (this.realTimeEnabled != null)
			return true;
		if (this.recommendationsMode != null)
			return true;

		return false;
	}

	public IntegrityRule getRule()
	{
		return rule;
	}

	public void setRule(IntegrityRule rule)
	{
		this.rule = rule;
	}

	public Boolean getAlertEnabled()
	{
		return alertEnabled;
	}

	public void setAlertEnabled(Boolean alertEnabled)
	{
		// Only can be set once
		if (this.alertEnabled == null)
			this.alertEnabled = alertEnabled;
	}

	public Boolean getRealTimeEnabled()
	{
		return realTimeEnabled;
	}

	/**
	 * Same set-once rule as setAlertEnabled: passing null leaves the field open, so a later
	 * non-null call can still fill it.
	 */
	public void setRealTimeEnabled(Boolean realTimeEnabled)
	{
		if (this.realTimeEnabled == null)
			this.realTimeEnabled = realTimeEnabled;
	}

	public Integer getRecommendationsMode()
	{
		return recommendationsMode;
	}

	public void setRecommendationsMode(Integer recommendationsMode)
	{
		if (this.recommendationsMode == null)
			this.recommendationsMode = recommendationsMode;
	}

    /**
     * Copies each non-null request value onto the override and returns whether the override is new
     * or any value changed; a null request value leaves the stored value as it is. For example, a
     * request with alertEnabled false and an override alert of null gives notEqual true, so alert
     * becomes false and the result is true.
     */
    public static boolean update(IntegrityRuleOverride override, IntegrityMonitoringRule rule)
    {
        // A new override makes the result true even when no field differs.
        boolean updated = override.isNew();

        if (rule.isAlertEnabled() != null)
        {
            if (ObjectUtils.notEqual(rule.isAlertEnabled(), override.getAlert()))
            {
                override.setAlert(rule.isAlertEnabled());
                updated = true;
            }
        }

        if (rule.isRealTimeMonitoringEnabled() != null)
        {
            if (ObjectUtils.notEqual(rule.isRealTimeMonitoringEnabled(), override.getAllowOnChange()))
            {
                override.setAllowOnChange(rule.isRealTimeMonitoringEnabled());
                updated = true;
            }
        }

        if (rule.getRecommendationsMode() != null)
        {
            // The recommendations mode is compared by its getValue() integer, because the override
            // stores that integer and not the request's object.
            if (ObjectUtils.notEqual(rule.getRecommendationsMode().getValue(), override.getRecommendationsMode()))
            {
                override.setRecommendationsMode(rule.getRecommendationsMode().getValue());
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Nulls every field that is set and returns true only if at least one was non-null, so an
     * override that is already clear gives false.
     */
    public static boolean reset(IntegrityRuleOverride override)
    {
        boolean updated = false;

        if (override.getAlert() != null)
        {
            override.setAlert(null);
            updated = true;
        }

        if (override.getAllowOnChange() != null)
        {
            override.setAllowOnChange(null);
            updated = true;
        }

        if (override.getRecommendationsMode() != null)
        {
            override.setRecommendationsMode(null);
            updated = true;
        }

        return updated;
    }

	/**
	 * Fields that already hold values keep them, so the values applied first take priority.
	 */
	public void applyOverride(IntegrityRuleOverride override)
	{
		setAlertEnabled(override.getAlert());
		setRealTimeEnabled(override.getAllowOnChange());
		setRecommendationsMode(override.getRecommendationsMode());
	}

    public void applyRule(IntegrityRule integrityRule)
    {
        setAlertEnabled(integrityRule.getAlert());
        setRealTimeEnabled(integrityRule.getAllowOnChange());
        setRecommendationsMode(integrityRule.getRecommendationsMode());
    }

    /**
     * Each check passes the stored value, the request value and the field name, in that order, to
     * ReadOnlyFieldUtility.
     */
    public static void validateReadOnlyFields(IntegrityRule integrityRule, IntegrityMonitoringRule requestIntegrityRule) throws com.dranotix.commoncore.exceptions.ValidationException
    {
        // Identification validation
        ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getIntegrityRuleID(), requestIntegrityRule.getID(), "ID");
        ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getName(), requestIntegrityRule.getName(), "name");
        ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getDescription(), requestIntegrityRule.getDescription(), "description");

        // Compliance validation
        ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getMinimumAgentVersion(), requestIntegrityRule.getMinimumAgentVersion(), "minimumAgentVersion");
        ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getMinimumManagerVersion(), requestIntegrityRule.getMinimumManagerVersion(), "minimumManagerVersion");

        ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getSeverity(), requestIntegrityRule.getSeverity(), "severity");

        // The type, originalIssue, lastUpdated and identifier checks run only for authoritative
        // rules; for other rules those request values are not checked.
        if (integrityRule.isAuthoritative())
        {
            // OTB validation
            ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getSummaryType(), requestIntegrityRule.getType(), "type");
            ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getOriginalIssue(), requestIntegrityRule.getOriginalIssue(), "originalIssue");
            // The request's lastUpdated is checked against the rule's issued value.
            ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getIssued(), requestIntegrityRule.getLastUpdated(), "lastUpdated");
            ReadOnlyFieldUtility.validateReadOnlyField(integrityRule.getIdentifier(), requestIntegrityRule.getIdentifier(), "identifier");
        }
    }

    /**
     * A null mode passes. A mode on a rule that is not authoritative is rejected before the value
     * is checked, so that rule gets the user-defined-rule error even when the value is also
     * invalid.
     */
    public static void validateRecommendationsMode(IntegrityRule integrityRule, IntegrityMonitoringRule requestIntegrityRule) throws ValidationException
    {
        if (requestIntegrityRule.getRecommendationsMode() != null)
        {
            if (!integrityRule.isAuthoritative())
                throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);

            // Validate value
            if (!RecommendationsModeUtility.isValidMode(requestIntegrityRule.getRecommendationsMode().getValue()))
            {
                // The message is given the requested mode in lower case and the list of valid
                // modes.
                throw new ValidationException(PlatformResources.ERROR_INVALID_RECOMMENDATIONSMODE
                        .setFormatObjects(new Object[]{requestIntegrityRule.getRecommendationsMode().toString().toLowerCase(), RecommendationsModeUtility.getValidModesString()}));
            }
        }
    }
}
