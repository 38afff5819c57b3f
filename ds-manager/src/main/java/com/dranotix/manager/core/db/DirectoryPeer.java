/*
 * Static wrappers that bind the shared PersistentPeer lookup, select, count and delete calls to
 * Directory, so callers get typed results and never name the class or the table themselves; every
 * call runs in the session it is given.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the directories table.
 */
public class DirectoryPeer extends PersistentPeer
{
    public static Directory retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty Directory is passed in place of a class, and the untyped result is cast
        // back to Directory.
        return (Directory)PersistentPeer.retrieveByPK(new Directory(), primaryKeyID, session);
    }

    public static List<Directory> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Directory.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Directory.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Directory.TABLE_NAME, where, session);
    }
}
