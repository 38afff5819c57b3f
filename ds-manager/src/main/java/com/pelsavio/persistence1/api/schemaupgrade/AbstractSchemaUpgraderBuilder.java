package com.pelsavio.persistence1.api.schemaupgrade;

import com.dranotix.persistence1.SchemaManager;
import com.pelsavio.persistence1.api.dbaccess.IPersistentObjectContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Base builder for creating new schema upgraders.<br>
 * <br>
 * Instantiates in particular any of the 2 {@link ISchemaUpgrader}s:
 * {@link com.pelsavio.persistence1.schemaupgrade.SimpleSchemaUpgrader} and
 * {@link com.pelsavio.persistence1.schemaupgrade.ParallelSchemaUpgrader}.<br>
 * <br>
 * <b>Usage details:</b><br>
 * <ul>
 * <li>A non-blank service name has to be set.
 * <li>A context provider needs to be set to a function that returns the list of {@link IPersistentObjectContext}s corresponding to the upgraded tenant.
 * <li>Optionally an upgrade condition on the tenant id can be set. It defaults to upgrading every tenant.
 * <li>Post-upgrade tasks can be added to the upgrader as {@link IntConsumer}s taking the tenant id.
 * It's the responsibility of the caller to write the data migration function.
 * <li>A schema manager notifier can be set to provide external monitoring of the schema upgrade progress.
 * <li>Pre-existing tables could be specified. They are passed to the schema manager so that they are not deleted when upgrading
 * a schema.
 * <li>Get the instantiated {@link ISchemaUpgrader} through the build method.
 * </ul>
 */
public abstract class AbstractSchemaUpgraderBuilder<T extends AbstractSchemaUpgraderBuilder<T>> {
	protected IntPredicate upgradeConditionProvider;
	protected String serviceName;
	protected IntFunction<List<IPersistentObjectContext>> contextProvider;
	/**
	 * Tasks only accumulate: each withPostUpgradeTask(s) call appends, and nothing replaces or
	 * clears the list.
	 */
	protected List<IntConsumer> postUpgradeTasks = new ArrayList<>();
	protected SchemaManager.SchemaManagerNotificationHandler schemaManagerNotifier;
	// Some pre-exising non-P1 tables can be specified here to avoid them being deleted by the schema upgrade
	protected Set<String> preExistingTables = new HashSet<>();

	/**
	 * Returns this typed as T, so chained with-calls keep subclass methods such as withThreadCount
	 * available.
	 */
	protected abstract T getThis();
	
	/** set an {@link IntPredicate} on the tenant id to verify if it should be upgraded. Defaults to a predicate returning true */
	public T withUpgradeCondition(IntPredicate upgradeConditionProvider) {
		this.upgradeConditionProvider = upgradeConditionProvider;
		return getThis();
	}
	
	/** Set the service name. */
	public T withServiceName(String serviceName) {
		this.serviceName = serviceName;
		return getThis();
	}
	
	/** Set a tenant id based context provider. */
	public T withContextProvider(IntFunction<List<IPersistentObjectContext>> contextProvider) {
		this.contextProvider = contextProvider;
		return getThis();
	}
	
	/** Set tasks to reprocess/migrate some tables' data. It's the caller's responsibility to manage those. */
	public T withPostUpgradeTasks(List<IntConsumer> postUpgradeTasks) {
		// Appends to the tasks already set instead of replacing them; a null list throws
		// NullPointerException.
		this.postUpgradeTasks.addAll(postUpgradeTasks);
		return getThis();
	}
	
	/** Set a post upgrade task to reprocess/migrate the data of one table. It's the caller's responsibility to manage the data migration. */
	public T withPostUpgradeTask(IntConsumer postUpgradeTask) {
		postUpgradeTasks.add(postUpgradeTask);
		return getThis();
	}
	
	/** {@link SchemaManager.SchemaManagerNotificationHandler} to receive notifications during a schema upgrade. */
	public T withSchemaManagerNotifier(SchemaManager.SchemaManagerNotificationHandler schemaManagerNotifier) {
		this.schemaManagerNotifier = schemaManagerNotifier;
		return getThis();
	}
	
	/** Pre-existing tables which are not managed by P1s and will have to be ignored (and not deleted) during upgrades */
	public T withPreExistingTables(Set<String> preExistingTables) {
		// A null set is ignored; entries are merged, so repeated calls accumulate table names.
		Optional.ofNullable(preExistingTables).ifPresent(this.preExistingTables::addAll);
		return getThis();
	}

	/**
	 * Runs before buildImpl, so subclasses always get a non-null condition, a non-blank service
	 * name and a context provider.
	 */
	private final void validate() {
		if (upgradeConditionProvider == null) {
			// The default is applied here rather than on the field, so passing null to
			// withUpgradeCondition also means upgrading every tenant.
			upgradeConditionProvider = tid -> true;
		}
		if (StringUtils.isBlank(serviceName)) {
			throw new IllegalArgumentException("The service name has to be provided to the schema upgrader");
		}
		if (contextProvider == null) {
			throw new IllegalArgumentException("A context provider need to be set");
		}
		// Subclass checks run only after the shared checks pass.
		validateImpl();
	}

	protected abstract void validateImpl();

	/** build and return an {@link ISchemaUpgrader}. */
	public final ISchemaUpgrader build() {
		// build is final, so every subclass goes through validation before its buildImpl runs.
		validate();
		return buildImpl();
	}

	protected abstract ISchemaUpgrader buildImpl();

}
