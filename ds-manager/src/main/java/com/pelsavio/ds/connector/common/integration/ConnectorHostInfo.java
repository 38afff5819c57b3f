/*
 * Describes one host found during a sync: its resource identity, display and matching IDs,
 * operating system, power state and instance type. It also holds a list of metadata entries and an
 * optional block of GCP-specific data. Every scalar field starts null and stays null until its
 * setter is called. The metadata list starts empty and is returned live, so callers can add
 * entries through either addHostMetadataInfo or the returned list.
 */
package com.pelsavio.ds.connector.common.integration;

import com.pelsavio.ds.connector.provider.google.integration.ConnectorHostGCPDataInfo;

import java.util.ArrayList;
import java.util.List;

public class ConnectorHostInfo {
	
	private Integer connectorResourceType = null;
	private Long connectorResourceID = null;
	private String displayName = null;
	private String matchingID = null;
	
	private String operatingSystem = null;
	/**
	 * Kept as an Integer, so an unset power state reads as null rather than a default number.
	 */
	private Integer powerState = null;
	private String instanceType = null;
	/**
	 * Entries keep insertion order and are not deduplicated, so the same key added twice appears
	 * twice.
	 */
	private List<ConnectorHostMetadataInfo> connectorHostMetadatas = new ArrayList<ConnectorHostMetadataInfo>();
	/**
	 * Stays null for any host whose producer never calls setGCPSpecificData, so readers must
	 * handle null.
	 */
	private ConnectorHostGCPDataInfo gcpSpecificData = null;
	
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
	public String getMatchingID() {
		return matchingID;
	}
	public void setMatchingID(String matchingID) {
		this.matchingID = matchingID;
	}
	public String getOperatingSystem() {
		return operatingSystem;
	}
	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
	public Integer getPowerState() {
		return powerState;
	}
	public void setPowerState(Integer powerState) {
		this.powerState = powerState;
	}
	public String getInstanceType() {
		return instanceType;
	}
	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}
	public void addHostMetadataInfo(ConnectorHostMetadataInfo metadataInfo) {
		this.connectorHostMetadatas.add(metadataInfo);
	}
	public List<ConnectorHostMetadataInfo> getHostMetadataInfos() {
		return connectorHostMetadatas;
	}
	public void setGCPSpecificData(ConnectorHostGCPDataInfo data) {
		this.gcpSpecificData = data;
	}
	public ConnectorHostGCPDataInfo getGCPSpecificData() {
		return gcpSpecificData;
	}
}
