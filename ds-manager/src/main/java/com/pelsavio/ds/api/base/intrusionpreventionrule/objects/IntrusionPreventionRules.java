/*
 * Wraps a list of intrusion prevention rules for API responses, with a chaining add method, and
 * serializes the items under the JSON key intrusionPreventionRules.
 */
package com.pelsavio.ds.api.base.intrusionpreventionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class IntrusionPreventionRules extends APIArrayList<IntrusionPreventionRule>
{
	public IntrusionPreventionRules withIntrusionPreventionRule(IntrusionPreventionRule intrusionPreventionRule)
	{
		add(intrusionPreventionRule);
		return this;
	}
	@JsonProperty("intrusionPreventionRules")
	public List<IntrusionPreventionRule> list()
	{
		return objectList;
	}
}
