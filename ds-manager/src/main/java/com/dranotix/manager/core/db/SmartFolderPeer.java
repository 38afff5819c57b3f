/*
 * Static wrappers that pass SmartFolder's class or table name to PersistentPeer for a lookup by
 * Long key, select, count and bulk delete.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the smart folders.
 */
public class SmartFolderPeer extends PersistentPeer
{
    public static SmartFolder retrieveByPK(Long primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without querying; any other key goes to the generic primary-key
        // lookup.
        return primaryKeyID == null ? null : (SmartFolder)PersistentPeer.retrieveByPK(new SmartFolder(), primaryKeyID, session);
    }

    public static List<SmartFolder> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SmartFolder.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(SmartFolder.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        // Deletes by table name and Where in one statement, not through loaded objects.
        PersistentPeer.doDelete(SmartFolder.TABLE_NAME, where, session);
    }
}
