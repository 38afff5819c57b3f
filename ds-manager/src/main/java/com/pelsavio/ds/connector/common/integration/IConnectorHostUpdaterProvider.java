/*
 * Contract for applying sync output to stored hosts. Three methods work through an IContext: two
 * apply a full ConnectorSyncResult and one removes every host for a connector. updateConnectorInfo
 * instead takes an ITNSession. Any failure surfaces as a ConnectorException.
 */
package com.pelsavio.ds.connector.common.integration;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.connector.common.ConnectorException;

public interface IConnectorHostUpdaterProvider {
	public void updateConnectorHostWithSyncResult(IContext context, ConnectorSyncResult connectorSyncResult) throws ConnectorException ;
	public void updateConnectorHostWithInlineSyncResult(IContext context, ConnectorSyncResult connectorSyncResult) throws ConnectorException ;
	public void deleteAllConnectorHosts(IContext context, ConnectorInfo connectorInfo) throws ConnectorException ;
	public void updateConnectorInfo(ITNSession session, ConnectorInfo connector) throws ConnectorException;
}
