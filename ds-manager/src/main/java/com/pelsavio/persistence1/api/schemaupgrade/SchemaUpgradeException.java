package com.pelsavio.persistence1.api.schemaupgrade;

/**
 * Exception when upgrading the schema of a list of tenants.<br>
 * <br>
 */
public class SchemaUpgradeException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is attached.
	 */
	public SchemaUpgradeException(String errorMsg) {
		super(errorMsg);
	}
}
