/*
 * Callback that receives a table name and tenant when that table is invalidated.
 */
package com.dranotix.persistence1;

public interface ICacheInvalidatedListener {
	public abstract void onTableInvalidated(String tableName, ITenantInfo tenantInfo);
}
