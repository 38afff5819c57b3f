/*
 * Proxy form of DeleteCommand: it adds the PROXY_DELETE check and tells the base class how an
 * Integer ID becomes the object to delete, by loading the Proxy through ProxyPeer in the
 * transaction DeleteCommand supplies.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes proxies (PROXY_DELETE). A proxy that settings still use is kept by the database's references.
 */
public class ProxyDeleteCommand extends DeleteCommand<Integer> {

    public ProxyDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public ProxyDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.PROXY_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        // An SQLException from the lookup leaves getDeleteObject unchanged.
        return ProxyPeer.retrieveByPK(id, transaction);
    }
}
