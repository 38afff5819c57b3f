/*
 * Gives static data access to administratorrolerights rows; each method passes the
 * AdministratorRoleRight class or the table name to the matching PersistentPeer method.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the administratorrolerights table.
 */
public class AdministratorRoleRightPeer extends PersistentPeer
{
    /**
     * Returns the rows that meet the criteria, typed as AdministratorRoleRight.
     */
    public static List<AdministratorRoleRight> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AdministratorRoleRight.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AdministratorRoleRight.TABLE_NAME, where, session);
    }

    /**
     * configureReadOnlyAdministratorRole calls this once, with all the new link rows it built.
     */
    public static void doBatchInsert(List<AdministratorRoleRight> list, TNSession session)
        throws SQLException
    {
        PersistentPeer.doBatchInsert(list, session);
    }
}
