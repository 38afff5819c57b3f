/*
 * Wraps one GlobalRuleset as the XML root of the global ruleset describe response. The element is
 * required, and the field stays null until setRuleset or withRuleset stores the reference, the
 * latter returning this for chaining.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Find the global ruleset info.
 *
 */
@XmlRootElement(name = "DescribeGlobalRulesetResponse")
public class DescribeGlobalRulesetResponse {
	
	private GlobalRuleset ruleset;

	public DescribeGlobalRulesetResponse() {
		// default constructor
	}
	
	/**
	 * Return ruleset object
	 */
	@XmlElement(required = true)
	public GlobalRuleset getRuleset() {
		return ruleset;
	}

	public void setRuleset(GlobalRuleset ruleset) {
		this.ruleset = ruleset;
	}
	
	public DescribeGlobalRulesetResponse withRuleset(GlobalRuleset ruleset) {
		this.ruleset = ruleset;
		return this;
	}
	
}
