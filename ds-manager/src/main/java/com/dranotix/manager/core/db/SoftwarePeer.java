package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the software products vulnerabilities affect.
 */
public class SoftwarePeer extends PersistentPeer
{
    public static Software retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (Software)PersistentPeer.retrieveByPK(new Software(), primaryKeyID, session);
    }

    public static List<Software> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Software.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Software.TABLE_NAME, where, session);
    }
}
