/*
 * Marks a database session as one on the tenant's own database. Its constructor passes every
 * argument, including whether the session is a transaction, unchanged to DBSession.
 */
package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

/**
 * A session on the tenant's own database: a {@link TNConnection} or a {@link TNTransaction}.
 */
public abstract class TNSession extends DBSession implements ITNSession {

    /**
     * Protected, so only subclasses or this package construct it. The subclass decides the
     * transaction flag; TNTransaction passes true.
     */
    protected TNSession(Context context, TenantInfo tenantInfo, Persistence1Interface p1, boolean transaction,
                    String sessionName, EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        super(context, tenantInfo, p1, transaction, sessionName, isolationLevel, cp);
    }
}
