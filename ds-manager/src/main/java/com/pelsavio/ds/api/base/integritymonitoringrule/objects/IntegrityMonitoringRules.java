/*
 * A JSON list of integrity monitoring rules with a chainable add, whose list() returns the backing
 * objectList under the property integrityMonitoringRules.
 */
package com.pelsavio.ds.api.base.integritymonitoringrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class IntegrityMonitoringRules extends APIArrayList<IntegrityMonitoringRule>
{
	public IntegrityMonitoringRules withIntegrityMonitoringRule(IntegrityMonitoringRule integrityMonitoringRule)
	{
		this.add(integrityMonitoringRule);
		return this;
	}

	@JsonProperty("integrityMonitoringRules")
	public List<IntegrityMonitoringRule> list()
	{
		return objectList;
	}
}
