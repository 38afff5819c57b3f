/*
 * Static queries on the upgradetaskrecords table that pass UpgradeTaskRecord to PersistentPeer, so
 * rows come back as records. The runner selects them by registry and counts them by registry and
 * task name.
 */
package com.dranotix.manager.core.upgradetasks;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the upgradetaskrecords table.
 */
public class UpgradeTaskRecordPeer extends PersistentPeer
{
    public static List<UpgradeTaskRecord> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(UpgradeTaskRecord.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(UpgradeTaskRecord.class, criteria, session);
    }
}
