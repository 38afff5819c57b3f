/*
 * Opens an auto-commit connection to the database of the tenant passed in, unlike T0Connection,
 * which is always on the primary tenant's; close gives it back once.
 */
package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

/**
 * A plain (auto-commit) connection to the tenant's database, begun by
 * {@link ILimitedContext#beginConnection()}.
 */
public class TNConnection extends TNSession implements ITNConnection {

    TNConnection(Context context, TenantInfo tenantInfo, Persistence1Interface p1, String sessionName,
                    EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        // False makes DBSession begin a plain connection, so actions passed to
        // performWhenChangesVisible run at once instead of waiting.
        super(context, tenantInfo, p1, false, sessionName, isolationLevel, cp);
    }

    @Override
    public void close() throws SQLException {
        closeConnection();
    }
}
