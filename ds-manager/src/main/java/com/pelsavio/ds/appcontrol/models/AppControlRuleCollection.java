package com.pelsavio.ds.appcontrol.models;

import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;

/**
 * Gathers pending rule changes for one ruleset and applies them in a caller-supplied transaction.
 * The has methods report whether each kind of change is pending, so callers can check before
 * committing.
 */
public abstract class AppControlRuleCollection {
	/**
	 * Add new rule to collection
	 * 
	 * @param rule
	 */
	public abstract void addNewRule(AppControlRule rule);
	
	/**
	 * Add update rule to collection
	 * 
	 * @param rule
	 */
	public abstract void addUpdateRule(AppControlRule rule);
	
	/**
	 * Add delete rule to collection
	 * 
	 * @param rule
	 */
	public abstract void addDeleteRule(AppControlRule rule);
	
	/**
	 * Apply the collected rule changes to the rule set
	 * 
	 * @param rulesetID
	 * @param transaction
	 * @throws SQLException
	 */
	public abstract boolean commitRuleChanges(Long rulesetID, TNTransaction transaction) throws SQLException;
	
	/**
	 * Check if the collection has rules to add
	 * 
	 * @return boolean
	 */
	public abstract boolean hasNewRule();
	
	/**
	 * Check if the collection has rules to update
	 * 
	 * @return boolean
	 */
	public abstract boolean hasUpdateRule();
	
	/**
	 * Check if the collection has rules to delete
	 * 
	 * @return boolean
	 */
	public abstract boolean hasDeleteRule();
}
