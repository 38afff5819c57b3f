/*
 * Identifies a connector by type, ID, name and resource type, with every field null until set. The
 * connector ID is an Integer, while the host and group resource IDs elsewhere in this package are
 * Long.
 */
package com.pelsavio.ds.connector.common.integration;

public class ConnectorInfo {
	private Integer connectorType = null;
	private Integer connectorID = null;
	private String name = null;
	private Integer connectorResourceType = null;

	public Integer getConnectorType() {
		return connectorType;
	}
	public void setConnectorType(Integer connectorType) {
		this.connectorType = connectorType;
	}
	public Integer getConnectorID() {
		return connectorID;
	}
	public void setConnectorID(Integer connectorID) {
		this.connectorID = connectorID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getConnectorResourceType() {
		return connectorResourceType;
	}
	public void setConnectorResourceType(Integer connectorResourceType) {
		this.connectorResourceType = connectorResourceType;
	}
	
}
