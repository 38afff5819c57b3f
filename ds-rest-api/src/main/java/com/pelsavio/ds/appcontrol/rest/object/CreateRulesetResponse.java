package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response data with the new ruleset's ID.
 *
 */
@XmlRootElement(name = "CreateRulesetResponse")
public class CreateRulesetResponse {
	
	/**
	 * Null until set. The element name rulesetID follows the getter, so renaming getRulesetID
	 * changes the XML.
	 */
	private Long rulesetID;

	public CreateRulesetResponse() {
		// default constructor
	}
	
	/**
	 * return ID of the new created ruleset
	 * @return the ID of the new created ruleset
	 */
	@XmlElement(required = true)
	public Long getRulesetID() {
		return rulesetID;
	}

	public void setRulesetID(Long rulesetID) {
		this.rulesetID = rulesetID;
	}

	public CreateRulesetResponse withRulesetID(Long rulesetID) {
		this.rulesetID = rulesetID;
		return this;
	}
	
}
