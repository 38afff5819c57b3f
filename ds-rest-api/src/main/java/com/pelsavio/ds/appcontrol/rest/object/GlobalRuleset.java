/*
 * Extends RulesetBase with a list of BlockHashRule, built one at a time through addRule or all at
 * once through setRules or withRules. The with methods for inherited fields call the base setters
 * and return this typed as GlobalRuleset, so a chain keeps access to withRules.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GlobalRuleset extends RulesetBase {
	/**
	 * Starts null and stays null until addRule or setRules runs, so getRules can return null.
	 */
	private List<BlockHashRule> rules;

	/**
	 * Creates the list on first use, including after withRules(null) has cleared it.
	 */
	public void addRule(BlockHashRule rule) {
		if (rules == null) {
			rules = new ArrayList<BlockHashRule>();
		}
		rules.add(rule);
	}

	@XmlElement(required = true)
	public List<BlockHashRule> getRules() {
		return rules;
	}

	public void setRules(List<BlockHashRule> rules) {
		this.rules = rules;
	}

	public GlobalRuleset withRules(List<BlockHashRule> rules) {
		this.rules = rules;
		return this;
	}

	public GlobalRuleset withRulesetID(Long rulesetID) {
		super.setRulesetID(rulesetID);
		return this;
	}

	public GlobalRuleset withName(String name) {
		super.setName(name);
		return this;
	}

	public GlobalRuleset withDescription(String description) {
		super.setDescription(description);
		return this;
	}

	public GlobalRuleset withVersion(int version) {
		super.setVersion(version);
		return this;
	}
}
