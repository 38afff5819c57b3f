/*
 * Holds one node of a host hierarchy: a group carries its own hosts and nested child groups, each
 * identified by a resource type and ID. Both lists start empty and non-null, so the add methods
 * work on a new object. The getters return the live lists, so changes made through them alter this
 * object.
 */
package com.pelsavio.ds.connector.common.integration;

import java.util.ArrayList;
import java.util.List;

public class ConnectorHostGroupInfo {
	private Integer connectorResourceType = null;
	private Long connectorResourceID = null;
	private String displayName = null;
	/**
	 * Appended to in call order by addConnectorHost, with no check for duplicates or null entries.
	 */
	private List<ConnectorHostInfo> connectorHosts = new ArrayList<ConnectorHostInfo>();
	/**
	 * Child groups hold their own hosts and children, so the structure can nest to any depth.
	 */
	private List<ConnectorHostGroupInfo> childConnectorHostGroups = new ArrayList<ConnectorHostGroupInfo>();
	
	public Integer getConnectorResourceType() {
		return connectorResourceType;
	}
	public void setConnectorResourceType(Integer connectorResourceType) {
		this.connectorResourceType = connectorResourceType;
	}
	public Long getConnectorResourceID() {
		return connectorResourceID;
	}
	public void setConnectorResourceID(Long connectorResourceID) {
		this.connectorResourceID = connectorResourceID;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public List<ConnectorHostInfo> getConnectorHosts() {
		return connectorHosts;
	}
	public void addConnectorHost(ConnectorHostInfo connectorHost) {
		this.connectorHosts.add(connectorHost);
	}
	public List<ConnectorHostGroupInfo> getChildConnectorHostGroups() {
		return childConnectorHostGroups;
	}
	public void addChildConnectorHostGroup(ConnectorHostGroupInfo childConnectorHostGroup) {
		this.childConnectorHostGroups.add(childConnectorHostGroup);
	}
	
	
}
