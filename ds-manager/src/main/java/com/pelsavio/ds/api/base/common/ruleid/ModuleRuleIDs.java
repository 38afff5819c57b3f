/*
 * A plain integer list of rule IDs that serializes as a bare JSON array. It is built by copying
 * from a RuleIDs wrapper or by chaining withRuleID.
 */
package com.pelsavio.ds.api.base.common.ruleid;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;

@JsonRootName("ruleIDs")
public class ModuleRuleIDs extends ArrayList<Integer> {

	private static final long serialVersionUID = 1L;

	/**
	 * A null source leaves the list empty instead of throwing.
	 */
	public ModuleRuleIDs(RuleIDs ruleIDs) {
		if (ruleIDs != null)
			this.addAll(ruleIDs.list());
	}

	public ModuleRuleIDs() {

	}

	public ModuleRuleIDs withRuleID(Integer ruleID) {
		this.add(ruleID);
		return this;
	}
}
