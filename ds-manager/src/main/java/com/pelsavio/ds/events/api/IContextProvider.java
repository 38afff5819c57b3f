/*
 * Resolves a tenant id to its persistence context; it may throw SQLException.
 */
package com.pelsavio.ds.events.api;

import com.dranotix.persistence1.IContext;

import java.sql.SQLException;

@FunctionalInterface
public interface IContextProvider {

    IContext getContext(int tenantId) throws SQLException;
}
