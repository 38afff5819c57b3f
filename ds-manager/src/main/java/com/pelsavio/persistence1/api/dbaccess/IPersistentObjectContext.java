package com.pelsavio.persistence1.api.dbaccess;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.PersistentObject;

import java.util.Set;

/**
 * Holds an entity that allows operations on {@link PersistentObject}s and a corresponding collection of {@link PersistentObject}s.<br>
 * <br>
 * Lambda based operations such as schema upgrades are passed an {@link IPersistentObjectContext}
 * that bundles the {@link IContext} with the {@link PersistentObject} classes to operate on.<br>
 * <br>
 * In this case an {@link IPersistentObjectContext} is associated to one tenant.<br>
 * <br>
 * The implementation is left to callers.<br>
 * A default implementation is present in {@link BasicPersistentObjectContext}.<br>
 * <br>
 */
public interface IPersistentObjectContext {
	/**
	 * The context used to operate on the classes below, tied to one tenant.
	 */
	IContext getContext();
	Set<Class<? extends PersistentObject<?>>> getPersistentObjects();
	/** For passing to var arg methods like {@link com.dranotix.persistence1.SchemaManager#run} */
	Class<? extends PersistentObject<?>>[] getPersistentObjectsArray();
	
	/**
	 * Reads the tenant from the wrapped context; unboxing throws NullPointerException if the ID is
	 * null.
	 */
	default int getTenantId() {
		return getContext().getTenantInfo().getID();
	}
}
