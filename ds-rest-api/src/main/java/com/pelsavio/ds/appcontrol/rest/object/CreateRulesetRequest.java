package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Create a new ruleset.
 *
 */
@XmlRootElement(name = "CreateRulesetRequest")
public class CreateRulesetRequest {
	
	/**
	 * Both fields are optional and start null. Leaving inventoryId null links the ruleset to no
	 * inventory.
	 */
	private Ruleset ruleset;
	/**
	 * The element name comes from the getter: inventoryId, with lowercase d. Renaming
	 * getInventoryId changes the XML name.
	 */
	private Long inventoryId;
	
	public CreateRulesetRequest() {
		// default constructor
	}
	
	/**
	 * @return a new ruleset object to be created
	 */
	@XmlElement(required = false)
	public Ruleset getRuleset() {
		return ruleset;
	}

	public void setRuleset(Ruleset ruleset) {
		this.ruleset = ruleset;
	}
	
	public CreateRulesetRequest withRuleset(Ruleset ruleset) {
		this.ruleset = ruleset;
		return this;
	}
	
	/**
	 * Specify the inventory ID if you want to associate this ruleset with a inventory
	 * @return the inventory that you want to associate this ruleset with
	 */
	@XmlElement(required = false, defaultValue = "")
	public Long getInventoryId() {
		return inventoryId;
	}

	public void setInventoryId(Long inventoryId) {
		this.inventoryId = inventoryId;
	}

	public CreateRulesetRequest withInventoryId(Long inventoryId) {
		this.inventoryId = inventoryId;
		return this;
	}
	
}
