/*
 * Deletes one contact or a list of contacts by ID through DeleteCommand, once the context holds
 * CONTACT_DELETE. Each ID is looked up through ContactPeer, and the base class skips IDs that have
 * no contact. Each deleted contact records its own audit event through the cast in auditDeleted,
 * instead of the base class's ITNAuditable check.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes contacts (CONTACT_DELETE).
 */
public class ContactDeleteCommand extends DeleteCommand<Integer> {

    public ContactDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public ContactDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.CONTACT_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return ContactPeer.retrieveByPK(id, transaction);
    }

    /**
     * The cast is valid because getDeleteObject returns only ContactPeer results.
     */
    @Override
    protected void auditDeleted(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        ((Contact) deleteObject).auditDeleted(transaction);
    }
}
