/*
 * Builds tenant information from a Properties object: every entry is copied into the tenant's own
 * property store, and the tenant.id, tenant.GUID and tenant.name keys override the defaults when
 * present.
 */
package com.pelsavio.persistence1.api.dbaccess;

import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.util.Properties;

/**
 * Extended implementation of {@link ITenantInfo}.<br>
 * <br>
 * Adds support for setting a custom database type and any other property.
 */
public class BasicTenantInfo implements ITenantInfo {

	private static final long serialVersionUID = 1L;
	private SelectiveEncryptionProperties props = new SelectiveEncryptionProperties();
	private Integer tenantId = 0;
	private String tenantGUID = "";
	private String tenantName = "testTenant";
	
	public BasicTenantInfo(Properties additionalProps) {
		// Keys and values are cast to String, so any non-String entry throws ClassCastException.
		additionalProps.forEach((key, value) -> props.setProperty((String) key, (String) value));
		// A non-numeric tenant.id throws NumberFormatException; without the key the id stays 0, so
		// isT0 returns true.
		tenantId = additionalProps.containsKey("tenant.id") ? Integer.valueOf(additionalProps.getProperty("tenant.id"))
				: tenantId;
		tenantGUID = additionalProps.containsKey("tenant.GUID")
				? String.valueOf(additionalProps.getProperty("tenant.GUID"))
				: tenantGUID;
		tenantName = additionalProps.containsKey("tenant.name")
				? String.valueOf(additionalProps.getProperty("tenant.name"))
				: tenantName;
		
	}

	@Override
	public Integer getID() {
		return tenantId;
	}

	@Override
	public String getTenantGUID() {
		return tenantGUID;
	}

	@Override
	public String getTenantName() {
		return tenantName;
	}

	@Override
	public SelectiveEncryptionProperties getProperties() {
		return props;
	}

	@Override
	public boolean isT0() {
		return tenantId.equals(0);
	}

	@Override
	public Persistence1Interface.DatabaseType getDatabaseType() {
		// The stored name must match an enum constant exactly: an unknown name throws
		// IllegalArgumentException and a missing one throws NullPointerException.
		return Persistence1Interface.DatabaseType.valueOf(props.getProperty("database.type"));
	}

	public String toString() {
		// For name alpha and id 5 this yields [alpha; TID=5].
		return "[" + getTenantName() + "; " + "TID=" + tenantId.toString() + "]";
	}
}
