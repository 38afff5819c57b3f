/*
 * Wraps a transaction on the primary tenant's database that the constructor begins with a lock
 * timeout. Commit runs the actions waiting for it after the commit succeeds; rollback and close
 * drop them. Once any of these ends the transaction, later calls do nothing.
 */
package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IT0Transaction;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

/**
 * A transaction on the primary tenant's database, begun by
 * {@link ILimitedContext#beginT0Transaction()}. Closing it without a commit rolls it back.
 */
public class T0Transaction extends T0Session implements IT0Transaction {

    T0Transaction(Context context, Persistence1Interface p1, String sessionName, EnumIsolationLevel isolationLevel,
                    ConnectionParameters cp) throws SQLException {
        super(context, p1, true, sessionName, isolationLevel, cp);
    }

    @Override
    public void commit() throws SQLException {
        commitTransaction();
    }

    @Override
    public void rollback() throws SQLException {
        rollbackTransaction();
    }

    @Override
    public void close() throws SQLException {
        // Close rolls back, so an uncommitted transaction is undone; after a commit the connection
        // is null and this returns at once.
        rollbackTransaction();
    }
}
