package com.pelsavio.ds.appcontrol.models;

import com.pelsavio.ds.appcontrol.db.AppControlRuleset;

/**
 * Creates the rule collection matching a ruleset's type
 */
public class AppControlRuleCollectionFactory {
	/**
	 * Get rule collection according to ruleset type
	 * 
	 * @param ruleset
	 * @return AppControlRuleCollection, or null for other ruleset types
	 */
	public static AppControlRuleCollection getRuleCollection(AppControlRuleset ruleset) {
		// The file check comes first, so a ruleset reporting both types gets a file collection.
		// Callers must handle null for other types.
		if (ruleset.isFileRuleset()) {
			return new AppControlFileRuleCollection();
		} else if (ruleset.isHashRuleset()) {
			return new AppControlHashRuleCollection();
		} else {
			return null;
		}
	}
}
