/*
 * Static access to hostcomponents rows. saveHostComponents turns an agent's reported component
 * list into stored components plus one link row each for one computer.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static access to the hostcomponents table.
 */
public class HostComponentPeer extends PersistentPeer
{
    public static List<HostComponent> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostComponent.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostComponent.TABLE_NAME, where, session);
    }

    public static void doBatchInsert(List<HostComponent> list, TNSession session)
        throws SQLException
    {
        PersistentPeer.doBatchInsert(list, session);
    }

    /**
     * Records the components an agent reports it holds as the computer's: each version in components (added,
     * dated now, when it is new to the manager) and the computer's rows of hostcomponents, which replace its earlier ones.
     */
    public static void saveHostComponents(Integer hostID, List<Component> reported, TNSession session)
        throws SQLException
    {
        List<HostComponent> hostComponents = new ArrayList<HostComponent>();
        for (Component component : reported)
        {
            Criteria criteria = new Criteria();
            // A reported component matches a stored one only when all six columns are equal. So a
            // new VERSION of the same NAME becomes a separate component.
            for (String column : new String[] { Component.NAME, Component.KLASS, Component.TYPE, Component.ID, Component.PLATFORM, Component.VERSION })
            {
                criteria.and(Component.getSchemaTableStatic().get(column).eq(component.getProperty(column)));
            }
            List<Component> known = ComponentPeer.doSelect(criteria, session);
            // An unknown component is stamped with the current time and saved, which gives it the
            // ComponentID used below.
            if (known.isEmpty())
            {
                component.setLastUpdated(new Date());
                component.save(session);
            }
            HostComponent hostComponent = new HostComponent();
            hostComponent.setHostID(hostID);
            // A known component links to the stored row's ID, the first match if several are
            // found.
            hostComponent.setComponentID(known.isEmpty() ? component.getComponentID() : known.get(0).getComponentID());
            hostComponents.add(hostComponent);
        }
        // The old links are deleted only after every component is resolved, and the new links then
        // go in as one batch. An empty report leaves the computer with no links.
        doDelete(new Where(HostComponent.HOSTID, hostID), session);
        doBatchInsert(hostComponents, session);
    }
}
