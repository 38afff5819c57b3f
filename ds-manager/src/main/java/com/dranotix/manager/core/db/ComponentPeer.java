/*
 * Gives static primary-key lookup, select, count, update and delete on the components table. Each
 * method forwards to PersistentPeer with the Component class or its table name.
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
 * Static access to the components table.
 */
public class ComponentPeer extends PersistentPeer
{
    public static Component retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new Component serves as the template for the primary-key lookup, and the result is
        // cast back to Component.
        return (Component)PersistentPeer.retrieveByPK(new Component(), primaryKeyID, session);
    }

    public static List<Component> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Component.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Component.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete are addressed by table name, so the Values and Where must use
        // Component's column constants.
        PersistentPeer.doUpdate(Component.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Component.TABLE_NAME, where, session);
    }
}
