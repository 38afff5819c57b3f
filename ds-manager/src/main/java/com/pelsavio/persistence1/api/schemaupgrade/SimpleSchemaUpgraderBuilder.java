/*
 * Builds the single-threaded upgrader from the shared builder settings alone; it adds no options
 * and its validateImpl checks nothing beyond the base validation.
 */
package com.pelsavio.persistence1.api.schemaupgrade;

import com.pelsavio.persistence1.schemaupgrade.SimpleSchemaUpgrader;

/**
 * Extension of {@link AbstractSchemaUpgraderBuilder} for the simple, non-parallel schema upgrader implementation.<br>
 * <br>
 */
public class SimpleSchemaUpgraderBuilder extends AbstractSchemaUpgraderBuilder<SimpleSchemaUpgraderBuilder> {

	@Override
	protected SimpleSchemaUpgraderBuilder getThis() {
		return this;
	}
	
	@Override
	public ISchemaUpgrader buildImpl() {
		// Hands over the builder's own task list and table set rather than copies.
		return SimpleSchemaUpgrader.buildSimpleSchemaUpgrader(serviceName, contextProvider, upgradeConditionProvider, postUpgradeTasks, schemaManagerNotifier, preExistingTables);
	}

	@Override
	protected void validateImpl() {
	}
}
