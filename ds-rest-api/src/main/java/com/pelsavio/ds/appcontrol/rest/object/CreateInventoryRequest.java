package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Create a new local inventory.
 *
 */
@XmlRootElement(name = "CreateInventoryRequest")
public class CreateInventoryRequest {

	private Integer hostID;
	private String name;
	private String description;
	private Boolean createRuleset;

	/**
	 * The optional fields start as empty strings and FALSE, so they hold values even when the
	 * client omits them. hostID has no default and stays null until set.
	 */
	public CreateInventoryRequest() {
		this.name = "";
		this.description = "";
		this.createRuleset = Boolean.FALSE;
	}

	/**
	 * Specify the host ID so we can take the list of files from DS inventory.
	 * @return the host ID so we can take the list of files from DS inventory
	 *
	 */
	@XmlElement(required = true)
	public Integer getHostID() {
		return hostID;
	}

	/**
	 * Setters accept null and overwrite the defaults, so a getter can still return null
	 * afterwards.
	 */
	public void setHostID(Integer hostID) {
		this.hostID = hostID;
	}

	public CreateInventoryRequest withHostID(Integer hostID) {
		this.hostID = hostID;
		return this;
	}

	/**
	 * Name of the new inventory.
	 * @return name of the new inventory
	 *
	 */
	@XmlElement(required = false, defaultValue = "")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CreateInventoryRequest withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Brief note of the new inventory.
	 * @return brief note of the new inventory
	 *
	 */
	@XmlElement(required = false, defaultValue = "")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CreateInventoryRequest withDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Specify whether to associate a new ruleset, with this new inventory.
	 * @return whether to associate a new ruleset, with this new inventory
	 *
	 */
	@XmlElement(required = false, defaultValue = "false")
	public Boolean getCreateRuleset() {
		// Boxed. After setCreateRuleset(null) this returns null, not FALSE.
		return createRuleset;
	}

	public void setCreateRuleset(Boolean createRuleset) {
		this.createRuleset = createRuleset;
	}

	public CreateInventoryRequest withCreateRuleset(Boolean createRuleset) {
		this.createRuleset = createRuleset;
		return this;
	}

}
