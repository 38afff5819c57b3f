/*
 * Gives static data access to administratorsettingvalues rows: lookup by primary key or criteria,
 * and update and delete by condition, all delegated to PersistentPeer.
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
 * Static access to the administratorsettingvalues table.
 */
public class AdministratorSettingValuePeer extends PersistentPeer
{
    /**
     * A new AdministratorSettingValue tells PersistentPeer which type to read, and the result is
     * cast back to that type.
     */
    public static AdministratorSettingValue retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (AdministratorSettingValue)PersistentPeer.retrieveByPK(new AdministratorSettingValue(), primaryKeyID, session);
    }

    public static List<AdministratorSettingValue> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AdministratorSettingValue.class, criteria, session);
    }

    /**
     * Passes the values and the condition to PersistentPeer.doUpdate for this table.
     */
    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(AdministratorSettingValue.TABLE_NAME, values, where, session);
    }

    /**
     * Deletes the rows that meet the condition; a null condition deletes every row.
     */
    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // A null condition is replaced by AdministratorSettingValueID IS NOT NULL, which every row
        // with an ID meets, so PersistentPeer always receives a condition.
        PersistentPeer.doDelete(AdministratorSettingValue.TABLE_NAME, where == null ? new Where(AdministratorSettingValue.ADMINISTRATORSETTINGVALUEID, Where.IS_NOT_NULL) : where, session);
    }
}
