package com.pelsavio.ds.platform.objects.db;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

/**
 * Counts a module's security events of a period, for the tenant statistics; plug-ins register
 * their counters (DatabaseManager).
 */
public abstract class AbstractSecurityEventCounter {

    /**
     * @return the number of the module's security events from (inclusive) to (exclusive)
     */
    public abstract long countSecurityEvents(Date from, Date to, TNSession session) throws SQLException;
}
