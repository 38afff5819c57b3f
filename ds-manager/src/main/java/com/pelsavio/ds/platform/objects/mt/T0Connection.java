/*
 * Opens an auto-commit connection to the primary tenant's database, whatever tenant the context
 * acts for, since T0Session fixes the tenant to TenantInfo.getT0(); the constructor takes the
 * connection and close gives it back.
 */
package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

/**
 * A plain (auto-commit) connection to the primary tenant's database, begun by
 * {@link ILimitedContext#beginT0Connection()}.
 */
public class T0Connection extends T0Session implements IT0Connection {

    T0Connection(Context context, Persistence1Interface p1, String sessionName, EnumIsolationLevel isolationLevel,
                    ConnectionParameters cp) throws SQLException {
        super(context, p1, false, sessionName, isolationLevel, cp);
    }

    @Override
    public void close() throws SQLException {
        // A second close finds the connection already null and returns without touching the pool
        // or the context.
        closeConnection();
    }
}
