/*
 * Provides static helpers over the amazonaccounts table, each delegating to PersistentPeer in the
 * session passed. Lookups, selects and counts go by the AmazonAccount class or an instance of it,
 * while updates and deletes go by its table name.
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
 * Static access to the amazonaccounts table.
 */
public class AmazonAccountPeer extends PersistentPeer
{
    public static AmazonAccount retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A fresh AmazonAccount is passed with the key to PersistentPeer.retrieveByPK, and the
        // returned object is cast to AmazonAccount.
        return (AmazonAccount)PersistentPeer.retrieveByPK(new AmazonAccount(), primaryKeyID, session);
    }

    public static List<AmazonAccount> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AmazonAccount.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(AmazonAccount.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(AmazonAccount.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AmazonAccount.TABLE_NAME, where, session);
    }
}
