package com.pelsavio.persistence1.api.schemaupgrade;

import java.util.Set;

/** Interface for schema upgrader implementations.
 *
 */
public interface ISchemaUpgrader {
	/** 
	 * Upgrade the schema of the specified tenants.<br>
	 * This can be a parallel or a simple upgrade depending on the implementation. 
	 * @param oldVersion the old P1 version, used when generating telemetry
	 * @param newVersion the new P1 version, used when generating telemetry 
	 */
	void upgradeSchema(Set<Integer> tenants, String oldVersion, String newVersion) throws SchemaUpgradeException;
}
