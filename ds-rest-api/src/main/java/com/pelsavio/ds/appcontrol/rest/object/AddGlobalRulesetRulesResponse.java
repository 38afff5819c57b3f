package com.pelsavio.ds.appcontrol.rest.object;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response: a list of addedRules item. Equals to what client adds.
 * 
 */
@XmlRootElement(name = "AddGlobalRulesetRulesResponse")
public class AddGlobalRulesetRulesResponse {
	
	/**
	 * Carries the same rule items the client sent. It is null until set.
	 */
	List<BlockHashRule> rules;

	public AddGlobalRulesetRulesResponse() {
		// default constructor
	}
	
	/**
	 * A list of added rules item. Equals to what client adds.
	 */
	@XmlElement(required = true)
	public List<BlockHashRule> getRules() {
		return rules;
	}

	public void setRules(List<BlockHashRule> rules) {
		this.rules = rules;
	}
	
	/**
	 * Fluent form of setRules. It keeps the list reference as given and returns this for chaining.
	 */
	public AddGlobalRulesetRulesResponse withRules(List<BlockHashRule> rules) {
		this.rules = rules;
		return this;
	}
	
}
