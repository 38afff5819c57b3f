package com.dranotix.manager.webclient;

import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * Implemented by objects that can report their AssignableDependency, looked up with the given
 * session.
 */
public interface IDependency
{
	/**
	 * Returns the assignable dependency of this object.
	 *
	 * @param connection
	 * @return
	 */
	public AssignableDependency getAssignableDependency(TNSession connection);
}
