/*
 * Gives typed select and delete for per-computer setting rows, passed to PersistentPeer on the
 * caller's session; deletes go by table name, so the Where must use hostsystemsettings columns.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the hostsystemsettings table.
 */
public class HostSystemSettingPeer extends PersistentPeer
{
    public static List<HostSystemSetting> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostSystemSetting.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostSystemSetting.TABLE_NAME, where, session);
    }
}
