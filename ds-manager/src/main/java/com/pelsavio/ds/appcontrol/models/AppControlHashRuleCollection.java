/*
 * Collects hash rule changes for one ruleset and applies them together in a transaction. Each rule
 * is keyed only by its SHA-256 and size, with additions and updates mapped to the stored action
 * and deletions kept in a set. commitRuleChanges passes all three collections to
 * AppControlRulesUpdate.modifyRules in one call.
 */
package com.pelsavio.ds.appcontrol.models;

import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collection of new/modified/deleted hash rules
 */
public class AppControlHashRuleCollection extends AppControlRuleCollection {
	
	/** Collection of rules to add */
	private Map<HashRuleInfo, String> addRules = new HashMap<HashRuleInfo, String>();
	
	/** Collection of rules to update */
	private Map<HashRuleInfo, String> updateRules = new HashMap<HashRuleInfo, String>();
	
	/** Collection of rules to delete */
	private Set<HashRuleInfo> deleteRules = new HashSet<HashRuleInfo>();
	
	@Override
	public void addNewRule(AppControlRule rule) {
		//action is flipped here
		String newAction;
		// Stores the reverse of the rule's action: "allow" gives "block" and any other value gives
		// "allow". A null action throws NullPointerException.
		if (rule.getAction().equals("allow")) {
			newAction = "block";
		} else {
			newAction = "allow";
		}
		// Path and file name are ignored, so two rules with the same hash and size map to one
		// entry and the later action wins.
		addRules.put(new HashRuleInfo(rule.getSha256(), rule.getSize()), newAction);
	}
	
	@Override
	public void addUpdateRule(AppControlRule rule) {
		//action is flipped here
		String newAction;
		if (rule.getAction().equals("allow")) {
			newAction = "block";
		} else {
			newAction = "allow";
		}
		updateRules.put(new HashRuleInfo(rule.getSha256(), rule.getSize()), newAction);
	}

	@Override
	public void addDeleteRule(AppControlRule rule) {
		// Only the hash and size identify the rule to delete; rules that differ only in path
		// collapse into one deletion.
		deleteRules.add(new HashRuleInfo(rule.getSha256(), rule.getSize()));
	}

	@Override
	public boolean commitRuleChanges(Long rulesetID, TNTransaction transaction) throws SQLException {
		// Uses modifyRules rather than the file variant and returns its result; the collected
		// changes remain after the call.
		return AppControlRulesUpdate.modifyRules(rulesetID, addRules, updateRules, deleteRules, transaction);
	}
	
	@Override
	public boolean hasNewRule() {
		return !addRules.isEmpty();
	}
	
	@Override
	public boolean hasUpdateRule() {
		return !updateRules.isEmpty();
	}
	
	@Override
	public boolean hasDeleteRule() {
		return !deleteRules.isEmpty();
	}

}
