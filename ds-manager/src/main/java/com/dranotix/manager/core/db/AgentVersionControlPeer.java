/*
 * Static helpers that run queries against the agentversioncontrols table through PersistentPeer
 * and hand back AgentVersionControl objects. doSelect and doCount pass the class to the base,
 * while doUpdate passes the table name together with separate Values and Where arguments.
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
 * Static access to the agentversioncontrols table.
 */
public class AgentVersionControlPeer extends PersistentPeer
{
    public static AgentVersionControl retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // Each lookup passes a new AgentVersionControl to the base, and the base's result is cast
        // back to that type.
        return (AgentVersionControl)PersistentPeer.retrieveByPK(new AgentVersionControl(), primaryKeyID, session);
    }

    public static List<AgentVersionControl> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AgentVersionControl.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(AgentVersionControl.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(AgentVersionControl.TABLE_NAME, values, where, session);
    }
}
