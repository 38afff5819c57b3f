package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deletes objects by primary key, one or a list, in one transaction. For each key the subclass
 * loads the object; a key with no object is skipped. Each object then goes through
 * preDeleteValidation, is deleted, audited as deleted, and handed to postDeleteAction. A
 * validation failure on any object rolls back the whole list.
 *
 * @param <T> the type of the primary key
 */
public abstract class DeleteCommand<T> extends TransactionalCommand {

    protected final List<T> deleteIDs;

    protected final List<TNPersistentObject> deleted = new ArrayList<>();

    public DeleteCommand(T deleteID, ILimitedContext context) {
        this(deleteID == null ? Collections.<T>emptyList() : Collections.singletonList(deleteID), context);
    }

    public DeleteCommand(List<T> deleteIDs, ILimitedContext context) {
        super(context);
        this.deleteIDs = deleteIDs == null ? Collections.<T>emptyList() : new ArrayList<>(deleteIDs);
    }

    public List<T> getDeleteIDs() {
        return Collections.unmodifiableList(deleteIDs);
    }

    /**
     * The objects deleted by the last run, in key order.
     */
    public List<TNPersistentObject> getDeleted() {
        return Collections.unmodifiableList(deleted);
    }

    /**
     * Loads the object with the given key, or null when there is none.
     */
    protected abstract TNPersistentObject getDeleteObject(T id, TNTransaction transaction) throws SQLException;

    /**
     * Refuses the delete of one object by throwing ValidationException. By default every object
     * may be deleted.
     */
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException, SQLException {
    }

    /**
     * Records the delete as a system event; by default for objects that are ITNAuditable.
     */
    protected void auditDeleted(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        if (deleteObject instanceof ITNAuditable) {
            ((ITNAuditable) deleteObject).auditDeleted(transaction);
        }
    }

    /**
     * Work that goes with the delete of one object, in the same transaction. Nothing by default.
     */
    protected void postDeleteAction(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        deleted.clear();
        for (T id : deleteIDs) {
            TNPersistentObject deleteObject = getDeleteObject(id, transaction);
            if (deleteObject == null) {
                continue;
            }
            preDeleteValidation(deleteObject, transaction);
            deleteObject.delete(transaction);
            auditDeleted(deleteObject, transaction);
            postDeleteAction(deleteObject, transaction);
            deleted.add(deleteObject);
        }
    }
}
