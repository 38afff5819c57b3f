package com.pelsavio.ds.platform.rest.object.relaygroups;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Where a relay group can take its updates from: the primary security update source or another
 * relay group, by ID and name.
 */
@XmlRootElement(name = "UpdateSource")
public class UpdateSource {

	private Integer ID;
	private String name;

	@XmlElement(required = true)
	public Integer getID() {
		return ID;
	}

	public void setID(Integer ID) {
		this.ID = ID;
	}

	public UpdateSource withID(Integer ID) {
		this.ID = ID;
		return this;
	}

	@XmlElement(required = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UpdateSource withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String toString() {
		return ID + ": " + name;
	}
}
