/*
 * Collects file rule changes for one ruleset and applies them together in a transaction. Additions
 * and updates are kept in maps from rule info, built from hash, path, size and file name, to the
 * stored action; deletions are kept in a set. Rules are added first, and commitRuleChanges then
 * sends all three collections to AppControlRulesUpdate.modifyFileRules in one call.
 */
package com.pelsavio.ds.appcontrol.models;

import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collection of new/modified/deleted file rules.
 */
public class AppControlFileRuleCollection extends AppControlRuleCollection {
	/** Collection of new rules */
	private Map<FileRuleInfo, String> addRules = new HashMap<FileRuleInfo, String>();
	
	/** Collection of rules to update */
	private Map<FileRuleInfo, String> updateRules = new HashMap<FileRuleInfo, String>();
	
	/** Collection of rules to delete */
	private Set<FileRuleInfo> deleteRules = new HashSet<FileRuleInfo>();

	@Override
	public void addNewRule(AppControlRule rule) {
		//action is flipped here
		String newAction;
		// The stored action is the reverse of the rule's action: "allow" becomes "block" and every
		// other value, including "block", becomes "allow". A null action throws
		// NullPointerException.
		if (rule.getAction().equals("allow")) {
			newAction = "block";
		} else {
			newAction = "allow";
		}
		// A second rule whose info equals an earlier one replaces that rule's action instead of
		// adding an entry.
		addRules.put(new FileRuleInfo(rule.getSha256(), rule.getPath(), rule.getSize(), rule.getFileName()), newAction);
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
		updateRules.put(new FileRuleInfo(rule.getSha256(), rule.getPath(), rule.getSize(), rule.getFileName()), newAction);
	}
	
	@Override
	public void addDeleteRule(AppControlRule rule) {
		// Deletions need no action, so only the rule info is kept, and duplicates collapse into
		// one entry.
		deleteRules.add(new FileRuleInfo(rule.getSha256(), rule.getPath(), rule.getSize(), rule.getFileName()));
	}
	
	@Override
	public boolean commitRuleChanges(Long rulesetID, TNTransaction transaction) throws SQLException {
		// Returns whatever modifyFileRules reports; the collections are not cleared afterwards, so
		// a second commit sends the same changes again.
		return AppControlRulesUpdate.modifyFileRules(rulesetID, addRules, updateRules, deleteRules, transaction);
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
