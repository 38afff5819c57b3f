/*
 * Configures the parallel upgrader on top of the shared builder settings, adding a worker thread
 * count (default 8) and a schema cache switch (default off), and checks the thread count when
 * build runs validateImpl.
 */
package com.pelsavio.persistence1.api.schemaupgrade;

import com.pelsavio.persistence1.schemaupgrade.ParallelSchemaUpgrader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of {@link AbstractSchemaUpgraderBuilder} for a parallel upgrader and uses the parallel upgrader implementation.<br>
 * <br>
 */
public class ParallelSchemaUpgraderBuilder extends AbstractSchemaUpgraderBuilder<ParallelSchemaUpgraderBuilder> {
	
	private Logger log = LoggerFactory.getLogger(ParallelSchemaUpgraderBuilder.class);
	
	protected int threadCount = 8;
	protected boolean useSchemaCache = false;

	@Override
	protected ParallelSchemaUpgraderBuilder getThis() {
		return this;
	}
	
	public ParallelSchemaUpgraderBuilder withThreadCount(int threadCount) {
		this.threadCount = threadCount;
		return this;
	}
	
	public ParallelSchemaUpgraderBuilder withSchemaCache(boolean useSchemaCache) {
		this.useSchemaCache = useSchemaCache;
		return this;
	}

	@Override
	protected void validateImpl() {
		if (threadCount < 1) {
			// Zero is rejected here as well as negative counts.
			throw new IllegalArgumentException("Can't have a negative number of threads");
		} 
		// Counts above 64 are still allowed; a count of 100 only logs this warning and the build
		// goes on.
		if (threadCount > 64) {
			log.warn("Found an excessive amount ({}) of upgrader threads. Consider reducing that number to a reasonable value.", threadCount);
		}
	}

	@Override
	protected ISchemaUpgrader buildImpl() {
		// Passes the builder's own postUpgradeTasks list and preExistingTables set, not copies of
		// them.
		return ParallelSchemaUpgrader.buildParallelSchemaUpgrader(serviceName, contextProvider, upgradeConditionProvider, postUpgradeTasks, schemaManagerNotifier, threadCount, useSchemaCache, preExistingTables);		
	}

}
