/*
 * Root of one sync's output: the connector's details plus the list of top-level host groups under
 * it. The connector info is null until set, and the group list starts empty and is returned live.
 */
package com.pelsavio.ds.connector.common.integration;

import java.util.ArrayList;
import java.util.List;

public class ConnectorSyncResult {
	private ConnectorInfo connectorInfo = null;
	private List<ConnectorHostGroupInfo> connectorHostGroups = new ArrayList<ConnectorHostGroupInfo>();
	
	public ConnectorInfo getConnectorInfo() {
		return connectorInfo;
	}
	public void setConnectorInfo(ConnectorInfo connectorInfo) {
		this.connectorInfo = connectorInfo;
	}
	public List<ConnectorHostGroupInfo> getConnectorHostGroups() {
		return connectorHostGroups;
	}
	public void addConnectorHostGroupInfo(ConnectorHostGroupInfo connectorHostGroupInfo) {
		this.connectorHostGroups.add(connectorHostGroupInfo);
	}
	
}
