package com.dranotix.manager.core.command;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

/**
 * A command whose work runs in one tenant transaction: preTransactionBody(), then
 * transactionBody() inside the transaction, commit, then postTransactionBody(). Any exception
 * from transactionBody rolls everything back and skips postTransactionBody.
 */
public abstract class TransactionalCommand extends Command {

    protected TransactionalCommand(ILimitedContext context) {
        super(context);
    }

    @Override
    protected void executeBody() throws Exception {
        preTransactionBody();
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            transactionBody(transaction);
            context.commit(transaction);
        } finally {
            // No effect after a commit; undoes the work when the body or the commit failed.
            context.rollback(transaction);
        }
        postTransactionBody();
    }

    /**
     * Runs the command inside a transaction that the caller owns and commits: the rights are
     * checked, then the body runs. preTransactionBody and postTransactionBody are not run.
     */
    public void call(TNTransaction transaction) throws AuthorizationException, Exception {
        authorize();
        transactionBody(transaction);
    }

    protected void preTransactionBody() throws Exception {
    }

    protected abstract void transactionBody(TNTransaction transaction) throws Exception;

    protected void postTransactionBody() throws Exception {
    }
}
