/*
 * A list of integer rule IDs, exposed to JSON as the ruleIDs property through the inherited
 * objectList. withRuleID appends through the inherited add and returns this for chaining.
 */
package com.pelsavio.ds.api.base.common.ruleid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class RuleIDs extends APIArrayList<Integer> {

	private static final long serialVersionUID = 1L;

	public RuleIDs withRuleID(Integer ruleID) {
		this.add(ruleID);
		return this;
	}

	@JsonProperty("ruleIDs")
	public List<Integer> list() {
		return objectList;
	}
}
