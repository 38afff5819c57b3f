package com.dranotix.persistence1.util;

import java.sql.Connection;

/**
 * The JDBC transaction isolation levels that sessions are opened with. getIntValue gives the
 * java.sql.Connection constant that is passed to the driver.
 */
public enum EnumIsolationLevel {
	TRANSACTION_NONE(Connection.TRANSACTION_NONE),
	TRANSACTION_READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),
	TRANSACTION_READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
	TRANSACTION_REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
	TRANSACTION_SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

	private final int intValue;

	EnumIsolationLevel(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}

}
