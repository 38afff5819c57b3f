package com.dranotix.manager.core.command;

import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores one tenant object: a new object needs the create right, an existing one the update
 * right. The object is validated, saved and audited (created or updated) in one transaction.
 *
 * @param <T> the kind of object
 */
public abstract class ObjectSaveCommand<T extends TNPersistentObject> extends TransactionalCommand implements ISaveCommand {

    protected final T object;
    private final Rights createRight;
    private final Rights updateRight;
    private boolean wasNew;

    protected ObjectSaveCommand(T object, Rights createRight, Rights updateRight, ILimitedContext context) {
        super(context);
        this.object = object;
        this.createRight = createRight;
        this.updateRight = updateRight;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(object.isNew() ? createRight : updateRight)) {
            throw new AuthorizationException();
        }
    }

    /**
     * Refuses an object that may not be stored (ValidationException). Nothing by default.
     */
    protected void validate(TNTransaction transaction) throws Exception {
    }

    /**
     * Work that goes with the save, in the same transaction, after the audit. Nothing by default.
     */
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        validate(transaction);
        wasNew = object.isNew();
        object.save(transaction);
        audit(wasNew, transaction);
        postSave(wasNew, transaction);
    }

    /**
     * Records the save as a system event; by default for objects that are ITNAuditable.
     */
    protected void audit(boolean created, TNTransaction transaction) throws Exception {
        if (object instanceof ITNAuditable) {
            if (created) {
                ((ITNAuditable) object).auditCreated(transaction);
            } else {
                ((ITNAuditable) object).auditUpdated(transaction);
            }
        }
    }

    /** Whether the last run created the object (rather than changed it). */
    public boolean isNew() {
        return wasNew;
    }

    @Override
    public T getSaved() {
        return object;
    }
}
