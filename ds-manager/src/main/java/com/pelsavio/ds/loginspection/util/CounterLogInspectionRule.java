/*
 * Holds one counter row for a log inspection rule: the inherited text, value and description
 * fields from Counter plus the rule's ID. The locale goes to the Counter constructor.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.util.Counter;

import java.util.Locale;

public class CounterLogInspectionRule extends Counter
{
	private Integer logInspectionRuleID;

	public CounterLogInspectionRule( String rText, long rVal, Integer rLogInspectionRuleID, String rDesc, Locale rLocale )
	{
		super( rLocale );
		this.text = rText;
		this.value = rVal;
		this.logInspectionRuleID = rLogInspectionRuleID;
		this.description = rDesc;
	}

	/**
	 * Leaves the description as an empty string rather than null.
	 */
	public CounterLogInspectionRule( String rText, long rVal, Integer rLogAnalysisRuleID, Locale rLocale )
	{
		this( rText, rVal, rLogAnalysisRuleID, "", rLocale );
	}

	public Integer getLogInspectionRuleID()
	{
		return logInspectionRuleID;
	}

	public void setLogInspectionRuleID( Integer rLogInspectionRuleID )
	{
		logInspectionRuleID = rLogInspectionRuleID;
	}

	@Override
	public String getIconPath()
	{
		return null;
	}
}
