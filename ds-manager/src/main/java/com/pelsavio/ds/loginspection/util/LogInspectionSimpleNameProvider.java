/*
 * Builds a map from log inspection rule ID to full name for a set of IDs, loading only the ID,
 * Name and Identifier columns.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.util.SimpleNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionSimpleNameProvider extends SimpleNameProvider {
	private static final Log log = LogFactory.getLog(LogInspectionSimpleNameProvider.class);

	protected Map<Integer, String> getReasonMap(Set<? extends Number> ids, ITNSession session) {
		List<LogInspectionRule> logInspectionRules = new ArrayList<>();

		try {
			// The ID set is copied into an Integer array for the IN clause, so it must hold
			// Integer values. Other Number types raise ArrayStoreException, which the catch below
			// turns into a warning.
			logInspectionRules = LogInspectionRulePeer
					.doSelect(new Criteria(new Where("LogInspectionRuleID", Where.Operator.IN, Types.INTEGER,
							ids.toArray(new Integer[ids.size()]))).addPropertiesToPopulate(new String[] {
									"LogInspectionRuleID", "Name", "Identifier" }), session);
		} catch (Exception e) {
			// On any failure the list stays empty, so the method returns an empty map instead of
			// throwing.
			log.warn("Failed to retrieve loginspection rule names: " + e.getMessage());
		}

		// Collectors.toMap throws IllegalStateException on a duplicate rule ID and
		// NullPointerException on a null full name.
		return logInspectionRules.stream().collect(Collectors.toMap(LogInspectionRule::getLogInspectionRuleID,
				LogInspectionRule::getFullName));
	}

	/**
	 * Column name this provider reports as its reason source key; it is the same ID column queried
	 * in getReasonMap.
	 */
	protected String getReasonSourceFkName() {
		return "LogInspectionRuleID";
	}
}
