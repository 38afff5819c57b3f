package com.pelsavio.ds.platform.rest.object.au;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A security update component of the manager: its version, when it was last updated, and on how
 * many computers it is deployed and still needs deploying.
 */
@XmlRootElement(name = "componentInfo")
public class ComponentInfoElement {

	private int type;
	private int id;
	private String name;
	private String nameKey;
	private String shortName;
	private String currentVersion;
	private Calendar lastUpdate;
	private int deployed;
	private int needDeployed;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The resource key of the component's name, for clients that localize it themselves. */
	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public Calendar getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Calendar lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getDeployed() {
		return deployed;
	}

	public void setDeployed(int deployed) {
		this.deployed = deployed;
	}

	public int getNeedDeployed() {
		return needDeployed;
	}

	public void setNeedDeployed(int needDeployed) {
		this.needDeployed = needDeployed;
	}
}
