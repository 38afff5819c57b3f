/*
 * Thin static wrappers over PersistentPeer that fix the persistent class to ActivationCode, so
 * callers get typed results for lookup by primary key and for selection and counting by Criteria.
 * Each call runs on the given session and passes SQLException through.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the activationcodes table.
 */
public class ActivationCodePeer extends PersistentPeer
{
    public static ActivationCode retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // The cast holds because the template object passed in is an ActivationCode.
        return (ActivationCode)PersistentPeer.retrieveByPK(new ActivationCode(), primaryKeyID, session);
    }

    public static List<ActivationCode> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ActivationCode.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(ActivationCode.class, criteria, session);
    }
}
