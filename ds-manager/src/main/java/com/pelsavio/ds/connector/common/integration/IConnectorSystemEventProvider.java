/*
 * Contract for publishing connector lifecycle and sync events. All seven methods share one shape:
 * the connector object, an ITNSession, and zero or more extra arguments whose meaning each
 * implementation decides. Any of them may throw SQLException.
 */
package com.pelsavio.ds.connector.common.integration;

import com.dranotix.persistence1.ITNSession;
import com.pelsavio.ds.connector.common.IConnectorObject;

import java.sql.SQLException;

public interface IConnectorSystemEventProvider {
	/**
	 * The varargs parameter lets callers pass event-specific extras; with none, args is an empty
	 * array rather than null.
	 */
	void publishConnectorAddedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException;
	void publishConnectorRemovedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException;
	void publishConnectorUpdatedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException;
	void publishConnectorSyncFinishedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException;
	void publishConnectorSyncRequestedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException;
	void publishConnectorSyncFailedEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException;
	void publishConnectorSyncWarningEvent(IConnectorObject connector, ITNSession session, Object... args) throws SQLException;
}
