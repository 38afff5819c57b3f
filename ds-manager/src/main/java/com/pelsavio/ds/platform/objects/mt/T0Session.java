package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.util.EnumIsolationLevel;

import java.sql.SQLException;

/**
 * A session on the primary tenant's database, whatever tenant the context acts for: a
 * {@link T0Connection} or a {@link T0Transaction}.
 */
public abstract class T0Session extends DBSession implements IT0Session {

    protected T0Session(Context context, Persistence1Interface p1, boolean transaction, String sessionName,
                    EnumIsolationLevel isolationLevel, ConnectionParameters cp) throws SQLException {
        super(context, TenantInfo.getT0(), p1, transaction, sessionName, isolationLevel, cp);
    }
}
