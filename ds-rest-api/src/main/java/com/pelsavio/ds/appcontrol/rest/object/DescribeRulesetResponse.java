/*
 * Wraps a single Ruleset as the XML root element DescribeRulesetResponse; withRuleset assigns the
 * same field as setRuleset and returns this so calls can chain.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeRulesetResponse")
public class DescribeRulesetResponse {
	private Ruleset ruleset;

	@XmlElement(required = true)
	public Ruleset getRuleset() {
		return ruleset;
	}

	public void setRuleset(Ruleset ruleset) {
		this.ruleset = ruleset;
	}

	public DescribeRulesetResponse withRuleset(Ruleset ruleset) {
		this.ruleset = ruleset;
		return this;
	}
}
