/*
 * Copies a security profile's log inspection settings to its duplicate. The source profile's rule
 * assignments, rule overrides and rule metadata overrides are selected in turn, and each row is
 * saved again under the target profile ID within the given transaction. The three tables are
 * copied one after another, and an exception from any select or save reaches the caller, which
 * owns the transaction.
 */
package com.pelsavio.ds.loginspection.core.callback;

import com.dranotix.manager.core.command.SecurityProfileDuplicateCommand;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.HashMap;
import java.util.List;

/**
 * Callback after security profile is duplicated.
 */
public class LogInspectionSecurityProfileDuplicateCallback implements SecurityProfileDuplicateCommand.ISecurityProfileDuplicateCallback {

	/**
	 * Set up new security profile's rules based on old profile.
	 */
	@Override
	public void callback(Integer fromSecurityProfileID, Integer toSecurityProfileID, HashMap<Integer, Integer> oldInterfaceTypeToNew, TNTransaction connection) throws Exception {
		// An empty selection leaves the loop with nothing to do, and the copy simply moves on to
		// the next table.
		List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules = SecurityProfileLogInspectionRulePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);

		for (SecurityProfileLogInspectionRule securityProfileLogInspectionRule : securityProfileLogInspectionRules) {
			// Marking the loaded row as new makes save treat it as a fresh record for the target
			// profile instead of the row it was read from. The same step is repeated for the other
			// two tables.
			securityProfileLogInspectionRule.setNew(true);
			securityProfileLogInspectionRule.setSecurityProfileID(toSecurityProfileID);
			// Only rule assignments have their TBUID replaced; the override copies keep every
			// field except the profile ID.
			securityProfileLogInspectionRule.setTBUID("");
			securityProfileLogInspectionRule.save(connection);
		}

		// Rule overrides are copied after the rule assignments, using the same select, flag-as-new
		// and save pattern.
		List<LogInspectionRuleOverride> logInspectionRuleOverrides = LogInspectionRuleOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);

		for (LogInspectionRuleOverride logInspectionRuleOverride : logInspectionRuleOverrides) {
			logInspectionRuleOverride.setNew(true);
			logInspectionRuleOverride.setSecurityProfileID(toSecurityProfileID);
			logInspectionRuleOverride.save(connection);
		}

		// Metadata overrides are copied last, again keyed on the source profile's ID.
		List<LogInspectionRuleMetadataOverride> logInspectionRuleMetadataOverrides = LogInspectionRuleMetadataOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);

		for (LogInspectionRuleMetadataOverride logInspectionRuleMetadataOverride : logInspectionRuleMetadataOverrides) {
			logInspectionRuleMetadataOverride.setNew(true);
			logInspectionRuleMetadataOverride.setSecurityProfileID(toSecurityProfileID);
			logInspectionRuleMetadataOverride.save(connection);
		}
	}
}
