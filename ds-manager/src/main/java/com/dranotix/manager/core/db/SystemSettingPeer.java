package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the systemsettings table. The IDBSession forms serve the primary tenant's
 * (T0) sessions too, whose database holds the manager-wide settings.
 */
public class SystemSettingPeer extends PersistentPeer
{
    public static SystemSetting retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (SystemSetting)PersistentPeer.retrieveByPK(new SystemSetting(), primaryKeyID, session);
    }

    public static List<SystemSetting> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SystemSetting.class, criteria, session);
    }

    public static List<SystemSetting> doSelect(Criteria criteria, IDBSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SystemSetting.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(SystemSetting.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(SystemSetting.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(SystemSetting.TABLE_NAME, where, session);
    }

    /**
     * The row of that key, or null when there is none yet.
     */
    public static SystemSetting retrieveByUniqueKey(String uniqueKey, IDBSession session)
        throws SQLException
    {
        List<SystemSetting> found = PersistentPeer.doSelect(SystemSetting.class,
            new Criteria(new Where(SystemSetting.UNIQUEKEY, uniqueKey)), session);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Inserts a new row or updates an existing one, in whichever database the session is on.
     */
    public static void save(SystemSetting setting, IDBSession session)
        throws SQLException
    {
        if (setting.isNew())
        {
            PersistentPeer.doInsert(setting, session);
        }
        else
        {
            PersistentPeer.doUpdate(setting, session);
        }
    }
}
