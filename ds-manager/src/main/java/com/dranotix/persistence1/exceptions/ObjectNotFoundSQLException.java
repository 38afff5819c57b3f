/*
 * An SQLException subtype built only from a reason string, with no SQL state or vendor code.
 */
package com.dranotix.persistence1.exceptions;

import java.sql.SQLException;

public class ObjectNotFoundSQLException extends SQLException {
	private static final long serialVersionUID = 1L;
	
	public ObjectNotFoundSQLException(String reason) {
		super(reason);
	}
	
}
