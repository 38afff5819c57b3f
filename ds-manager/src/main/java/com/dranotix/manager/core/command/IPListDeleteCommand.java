/*
 * Checks the global IP_LIST_DELETE right once for the whole ID list. Each list is then loaded by
 * primary key inside the delete transaction. No pre-delete check is added, so the removal follows
 * DeleteCommand alone.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes IP lists (IP_LIST_DELETE). A list that rules still use is kept by the database's references.
 */
public class IPListDeleteCommand extends DeleteCommand<Integer> {

    public IPListDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public IPListDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // The right is not per object, unlike for host groups, so this single test covers every ID
        // in the list.
        if (!can(Rights.Right.IP_LIST_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return IPListPeer.retrieveByPK(id, transaction);
    }
}
