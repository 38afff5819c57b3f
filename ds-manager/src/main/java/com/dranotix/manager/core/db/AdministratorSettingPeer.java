/*
 * Gives static data access to administratorsettings rows: lookup by primary key or by encoded
 * unique key, selection by criteria, and update or delete by condition, all delegated to
 * PersistentPeer.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the administratorsettings table.
 */
public class AdministratorSettingPeer extends PersistentPeer
{
    public static AdministratorSetting retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new AdministratorSetting tells PersistentPeer which type and table to read, and the
        // result is cast back to that type.
        return (AdministratorSetting)PersistentPeer.retrieveByPK(new AdministratorSetting(), primaryKeyID, session);
    }

    public static List<AdministratorSetting> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AdministratorSetting.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(AdministratorSetting.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AdministratorSetting.TABLE_NAME, where, session);
    }

    /**
     * The setting with this encoded key, or null.
     */
    public static AdministratorSetting retrieveByUniqueKey(String uniqueKey, TNSession session)
        throws SQLException
    {
        // The key must be the encoded AdminSettingKey form that AdministratorSetting stores. The
        // UniqueKey column is declared unique, so the first row is the only one expected.
        List<AdministratorSetting> settings = doSelect(new Criteria(new Where(AdministratorSetting.UNIQUEKEY, uniqueKey)), session);
        return settings.isEmpty() ? null : settings.get(0);
    }
}
