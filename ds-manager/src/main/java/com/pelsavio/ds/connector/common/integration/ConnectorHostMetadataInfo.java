/*
 * Holds one metadata entry for a host: a key name, a value and a Boolean flag. All three start
 * null, and because the flag is a Boolean wrapper, getIsKeyOnly can return null as well as true or
 * false.
 */
package com.pelsavio.ds.connector.common.integration;

public class ConnectorHostMetadataInfo {
	private Boolean isKeyOnly;
	private String metadataKeyName;
	private String metadataValue;
	
	public void setIsKeyOnly(Boolean isKeyOnly) {
		this.isKeyOnly = isKeyOnly;
	}
	public Boolean getIsKeyOnly() {
		return this.isKeyOnly;
	}
	
	public void setMetadataKeyName(String key) {
		this.metadataKeyName = key;
	}
	public String getMetadataKeyName() {
		return this.metadataKeyName;
	}
	
	public void setMetadataValue(String val) {
		this.metadataValue = val;
	}
	public String getMetadataValue() {
		return this.metadataValue;
	}
}
