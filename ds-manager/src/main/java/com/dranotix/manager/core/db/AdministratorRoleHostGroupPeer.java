/*
 * Static wrappers that pass the AdministratorRoleHostGroup class, its table name or a list of its
 * rows, along with the session, to PersistentPeer for select, delete and batch insert.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the administratorrolehostgroups table.
 */
public class AdministratorRoleHostGroupPeer extends PersistentPeer
{
    public static List<AdministratorRoleHostGroup> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AdministratorRoleHostGroup.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AdministratorRoleHostGroup.TABLE_NAME, where, session);
    }

    public static void doBatchInsert(List<AdministratorRoleHostGroup> list, TNSession session)
        throws SQLException
    {
        // Inserts the whole list in one batch call instead of one call per row.
        PersistentPeer.doBatchInsert(list, session);
    }
}
