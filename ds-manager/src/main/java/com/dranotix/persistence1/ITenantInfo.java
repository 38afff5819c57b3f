/*
 * Describes a tenant: whether it is T0, its ID, GUID and name, its encryption properties and its
 * database type. It is Serializable and redeclares hashCode.
 */
package com.dranotix.persistence1;

import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.io.Serializable;
import java.sql.SQLException;

public interface ITenantInfo extends Serializable {
	public boolean isT0();
	public Integer getID();
	public String getTenantGUID();
	public String getTenantName();
	public int hashCode();
	public SelectiveEncryptionProperties getProperties() throws SQLException;
	public Persistence1Interface.DatabaseType getDatabaseType();
}
