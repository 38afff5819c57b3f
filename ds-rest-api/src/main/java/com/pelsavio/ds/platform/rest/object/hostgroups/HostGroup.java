package com.pelsavio.ds.platform.rest.object.hostgroups;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A node of the computer group tree: its ID, name, tree type and its subgroups.
 */
@XmlRootElement(name = "HostGroup")
public class HostGroup {
	private Integer ID;
	private String name;
	private String type;
	private List<HostGroup> children = new ArrayList<HostGroup>();

	@XmlElement(required = true)
	public Integer getID() {
		return ID;
	}

	public void setID(Integer ID) {
		this.ID = ID;
	}

	public HostGroup withID(Integer ID) {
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

	public HostGroup withName(String name) {
		this.name = name;
		return this;
	}

	/** The menu tree type of the group, such as a plain group or a cloud or directory folder. */
	@XmlElement(required = false)
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public HostGroup withType(String type) {
		this.type = type;
		return this;
	}

	@XmlElement(required = false)
	public List<HostGroup> getChildren() {
		return children;
	}

	public void setChildren(List<HostGroup> children) {
		this.children = children;
	}

	public void addChild(HostGroup child) {
		if (children == null) {
			children = new ArrayList<HostGroup>();
		}
		children.add(child);
	}

	@Override
	public String toString() {
		return "HostGroup{ID=" + ID + ", name=" + name + ", type=" + type + ", children=" + children + "}";
	}
}
