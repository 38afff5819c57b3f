/*
 * Bundles an IContext with a set of persistent object classes, copying the set on the way in and
 * handing it out only as a new Set or an array, so nothing outside can change the held set.
 */
package com.pelsavio.persistence1.api.dbaccess;

import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.PersistentObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Basic concrete implementation of {@link IPersistentObjectContext}.<br>
 * <br>
 */
public class BasicPersistentObjectContext implements IPersistentObjectContext {
	protected final IContext context;
	protected final Set<Class<? extends PersistentObject<?>>> pos;

	/**
	 * A null set makes addAll throw NullPointerException.
	 */
	public BasicPersistentObjectContext(final IContext context, final Set<Class<? extends PersistentObject<?>>> persistentObjects) {
		this.context = context;
		pos = new HashSet<>();
		pos.addAll(persistentObjects);
	}

	@Override
	public IContext getContext() {
		return context;
	}

	@Override
	public Set<Class<? extends PersistentObject<?>>> getPersistentObjects() {
		final Set<Class<? extends PersistentObject<?>>> posToReturn = new HashSet<>();
		posToReturn.addAll(pos);
		return posToReturn;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends PersistentObject<?>>[] getPersistentObjectsArray() {
		// The raw Class array is why the unchecked warning is suppressed.
		return pos.toArray(new Class[pos.size()]);
	}

}
