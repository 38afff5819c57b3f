package com.pelsavio.ds.appcontrol.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request: add multiple rules to the global ruleset.
 */
@XmlRootElement(name = "AddGlobalRulesetRulesRequest")
public class AddGlobalRulesetRulesRequest {
	
	/**
	 * Starts null. The getter returns the very list that was set, so callers share one list
	 * instance.
	 */
	List<BlockHashRule> rules;

	public AddGlobalRulesetRulesRequest() {
		// default constructor
	}
	
	/**
	 * List of rule items to be added to the global ruleset.
	 * @return list of rule items to be added
	 */
	@XmlElement(required = true)
	public List<BlockHashRule> getRules() {
		return rules;
	}

	public void setRules(List<BlockHashRule> rules) {
		this.rules = rules;
	}
	
	/**
	 * Fluent form of setRules. It stores the given list by reference, not a copy, and returns this
	 * so calls can chain.
	 */
	public AddGlobalRulesetRulesRequest withRules(List<BlockHashRule> rules) {
		this.rules = rules;
		return this;
	}
	
}
