package com.pelsavio.ds.xdr.provision.api;

import com.dranotix.persistence1.IContext;

import java.sql.SQLException;

/**
 * Functional Interface representing a Provider of Context.
 *
 */
@FunctionalInterface
public interface IContextProvider {

    /**
     * Returns an IContext for the given tenantID.
     *
     * @param tenantID
     *        The tenantID of which to return the context.
     * @return the loaded IContext
     * @throws java.sql.SQLException
     *         in case the context cannot be loaded
     */
    IContext getContext(int tenantID) throws SQLException;
}
