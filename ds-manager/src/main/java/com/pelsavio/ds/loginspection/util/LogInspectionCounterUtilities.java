/*
 * Builds report lists and totals from stored log inspection counters. Each list method builds a
 * Criteria from a counter filter plus time, host and tag filters, and sums the Value column. It
 * then drops entries whose total is not above zero, sorts and summarizes, and applies the limit.
 * When the time filter asks for the previous period, it runs the same query again for that period
 * and attaches those values to the current list. The sum and host methods hand off to
 * CounterUtilities, each with a different filter constant.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.CounterFilter;
import com.dranotix.manager.core.util.CounterHost;
import com.dranotix.manager.core.util.CounterProgram;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.pelsavio.ds.loginspection.db.CounterLogInspection;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescription;
import com.pelsavio.ds.loginspection.db.CounterLogInspectionDescriptionPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogInspectionCounterUtilities
{

	/**
	 * Per-host breakdown over the rule counters, with the two optional trailing CounterUtilities
	 * arguments left null.
	 */
	public static final List<CounterHost> getCounterHostsLogInspection(TimeFilter timeFilter,
			HostFilter hostFilter,
			TagFilter tagFilter,
			LimitFilter limitFilter,
			Locale locale,
			TNSession connection) throws SQLException
	{
		return CounterUtilities.getCounterHosts(LogInspectionCounterFilter.LOGINSPECTIONRULES, timeFilter, hostFilter, tagFilter, limitFilter, null, null, locale, connection);
	}

	/**
	 * Uses the LOGINSPECTIONPROGRAMS filter by default.
	 */
	public static List<CounterProgram> getCounterLogInspectionDescriptions(TimeFilter timeFilter,
			HostFilter hostFilter,
			TagFilter tagFilter,
			LimitFilter limitFilter,
			Locale locale,
			TNSession connection) throws SQLException
	{
		return getCounterLogInspectionDescriptions(LogInspectionCounterFilter.LOGINSPECTIONPROGRAMS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
	}

	/**
	 * Each selected row carries its OSSEC description and summed Value, which become one
	 * CounterProgram.
	 */
	public static List<CounterProgram> getCounterLogInspectionDescriptions(CounterFilter counterFilter,
			TimeFilter timeFilter,
			HostFilter hostFilter,
			TagFilter tagFilter,
			LimitFilter limitFilter,
			Locale locale,
			TNSession connection) throws SQLException
	{
		Criteria crit = new Criteria();
		counterFilter.appendToCriteria(crit);
		timeFilter.appendToCriteria(crit, CounterLogInspectionDescription.TABLE_NAME, "CountDate");
		hostFilter.appendToCriteria(crit, CounterLogInspectionDescription.TABLE_NAME, "HostID", connection);
		tagFilter.appendToCriteria(crit, CounterLogInspectionDescription.TABLE_NAME, "TagSetID", connection);
		crit.withSum(CounterLogInspectionDescription.TABLE_NAME, "Value");
		crit.addPropertyToPopulate("OSSEC_Description");

		List<CounterLogInspectionDescription> counters = CounterLogInspectionDescriptionPeer.doSelect(crit, connection);

		List<CounterProgram> list = new ArrayList<CounterProgram>();

		for (CounterLogInspectionDescription counter : counters)
		{
			CounterProgram counterProgram = new CounterProgram(counter.getOSSECDescription(), counter.getWithSum(), locale);
			// Totals of zero or below are dropped, for example when decrements cancel out
			// increments.
			if (counterProgram.getValue() > 0)
			{
				list.add(counterProgram);
			}
		}

		// Sorting happens before the limit is applied, so the limit works on the sorted and
		// summarized list.
		CounterUtilities.sortAndSummarizeCounters(list);
		limitFilter.filterList(list);

		if (timeFilter.isPrevious())
		{
			// Passes a fresh LimitFilter instead of limitFilter, so the current limit does not cut
			// down the previous-period list used for comparison.
			List<CounterProgram> previousList = getCounterLogInspectionDescriptions(counterFilter,
					timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
			CounterUtilities.setPreviousValues(list, previousList);
		}

		return list;
	}

	/**
	 * Joins the counter table to the rules on LogInspectionRuleID, so each summed value comes with
	 * the rule's name, identifier and description. optionsFilter may be null, in which case no
	 * extra rule condition is added.
	 */
	public static List<CounterLogInspectionRule> getCounterLogInspectionRules(TimeFilter timeFilter,
			HostFilter hostFilter,
			TagFilter tagFilter,
			LimitFilter limitFilter,
			LogInspectionOptionsFilter optionsFilter,
			Locale locale,
			TNSession connection) throws SQLException
	{
		Criteria crit = new Criteria();
		crit.join(Joins.INNER, CounterLogInspection.class,
				"LogInspectionRuleID",
				"loginspectionrules",
				"LogInspectionRuleID");
		LogInspectionCounterFilter.LOGINSPECTIONRULES.appendToCriteria(crit);
		timeFilter.appendToCriteria(crit, "counterloginspection", "CountDate");
		hostFilter.appendToCriteria(crit, "counterloginspection", "HostID", connection);
		tagFilter.appendToCriteria(crit, "counterloginspection", "TagSetID", connection);
		if (optionsFilter != null)
		{
			optionsFilter.appendToCriteria(crit, "counterloginspection", "LogInspectionRuleID");
		}
		crit.withSum("counterloginspection", "Value");
		crit.addPropertyToPopulate("LogInspectionRuleID");
		crit.addPropertyToPopulate("Name");
		crit.addPropertyToPopulate("Identifier");
		crit.addPropertyToPopulate("Description");

		List<LogInspectionRule> logInspectionRules = LogInspectionRulePeer.doSelect(crit, connection);

		List<CounterLogInspectionRule> list = new ArrayList<CounterLogInspectionRule>();
		for (LogInspectionRule lar : logInspectionRules)
		{
			// The rule's full name is the label, and its ID and description are kept alongside.
			CounterLogInspectionRule clar = new CounterLogInspectionRule(lar.getFullName(), lar.getWithSum(), lar.getLogInspectionRuleID(), lar.getDescription(), locale);
			if (clar.getValue() > 0)
			{
				list.add(clar);
			}
		}
		CounterUtilities.sortAndSummarizeCounters(list);

		limitFilter.filterList(list);

		if (timeFilter.isPrevious())
		{
			// optionsFilter is passed along, so the previous period is filtered the same way as
			// the current one.
			List<CounterLogInspectionRule> previousList = getCounterLogInspectionRules(timeFilter.getPreviousTimeFilter(),
					hostFilter, tagFilter, new LimitFilter(), optionsFilter, locale, connection);
			CounterUtilities.setPreviousValues(list, previousList);
		}

		return list;
	}

	/**
	 * Total over all rule counters that match the filters.
	 */
	public static final long getCounterLogInspectionSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
			throws SQLException
	{
		return CounterUtilities.getCounterSum(LogInspectionCounterFilter.LOGINSPECTIONRULES, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	/**
	 * The severity sums differ only in the LOGANALYSIS_SEVERITY filter constant passed to
	 * getCounterSum.
	 */
	public static final long getCounterLogInspectionSeverityLowSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
			throws SQLException
	{
		return CounterUtilities.getCounterSum(LogInspectionCounterFilter.LOGANALYSIS_SEVERITY_LOW, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterLogInspectionSeverityMediumSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
			throws SQLException
	{
		return CounterUtilities.getCounterSum(LogInspectionCounterFilter.LOGANALYSIS_SEVERITY_MEDIUM, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterLogInspectionSeverityHighSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
			throws SQLException
	{
		return CounterUtilities.getCounterSum(LogInspectionCounterFilter.LOGANALYSIS_SEVERITY_HIGH, timeFilter, hostFilter, tagFilter, null, null, connection);
	}

	public static final long getCounterLogInspectionSeverityCriticalSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection)
			throws SQLException
	{
		return CounterUtilities.getCounterSum(LogInspectionCounterFilter.LOGANALYSIS_SEVERITY_CRITICAL, timeFilter, hostFilter, tagFilter, null, null, connection);

	}
}
