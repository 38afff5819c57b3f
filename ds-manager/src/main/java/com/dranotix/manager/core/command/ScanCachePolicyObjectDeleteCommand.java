package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.ScanCachePolicyObjectPeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes scan cache configurations (MANAGE_SCAN_CACHE).
 */
public class ScanCachePolicyObjectDeleteCommand extends DeleteCommand<Integer> {

    public ScanCachePolicyObjectDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public ScanCachePolicyObjectDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_SCAN_CACHE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return ScanCachePolicyObjectPeer.retrieveByPK(id, transaction);
    }
}
