/*
 * Wraps a tenant-database session that is always opened as a transaction. Commit and rollback
 * delegate to the inherited transaction steps, and close delegates to rollback. A caller must
 * commit before closing, or the work is discarded.
 */
package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

/**
 * A transaction on the tenant's database, begun by {@link ILimitedContext#beginTransaction()}.
 * Closing it without a commit rolls it back.
 */
public class TNTransaction extends TNSession implements ITNTransaction {

    /**
     * Package-private, so only code in this package can create one directly.
     */
    TNTransaction(Context context, TenantInfo tenantInfo, Persistence1Interface p1, String sessionName,
                    EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        super(context, tenantInfo, p1, true, sessionName, isolationLevel, cp);
    }

    @Override
    public void commit() throws SQLException {
        commitTransaction();
    }

    @Override
    public void rollback() throws SQLException {
        rollbackTransaction();
    }

    /**
     * Close does not commit. A transaction closed without a prior commit rolls back, and a close
     * after commit still calls rollbackTransaction.
     */
    @Override
    public void close() throws SQLException {
        rollbackTransaction();
    }
}
