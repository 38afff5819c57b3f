package com.dranotix.persistence.lock;

import java.sql.SQLException;

/**
 * Exception to be thrown for cases when an action is requested while a tenant is locked.
 *
 *
 */
public class TenantDbLockedException extends SQLException
{

	/**
	 * Callers that catch SQLException also receive this exception, because it is a subclass.
	 */
	private static final long serialVersionUID = 1L;

	public TenantDbLockedException(String string)
	{
		super(string);
	}

}
