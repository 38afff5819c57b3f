/*
 * Gives static select and delete access to the temporarypasswords table. Both methods accept only
 * a T0Session, so they work on the primary tenant's database. doSelect returns typed
 * TemporaryPassword rows, and doDelete removes the rows that match a Where clause.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the temporary passwords.
 */
public class TemporaryPasswordPeer extends PersistentPeer
{
    public static List<TemporaryPassword> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TemporaryPassword.class, criteria, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(TemporaryPassword.TABLE_NAME, where, session);
    }
}
