/*
 * Static access to ManagerNode rows through a T0Session. The basic methods pass ManagerNode.class
 * or its table name to PersistentPeer; the convenience forms call doSelect and reshape its list
 * into a stream, an ID-keyed map, or a read made through a tenant's session. populateSummaryFields
 * fills display fields on nodes that are already loaded.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Static access to the managernodes table (primary tenant database).
 */
public class ManagerNodePeer extends PersistentPeer
{
    public static ManagerNode retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (ManagerNode)PersistentPeer.retrieveByPK(new ManagerNode(), primaryKeyID, session);
    }

    public static List<ManagerNode> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ManagerNode.class, criteria, session);
    }

    public static int doCount(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doCount(ManagerNode.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doUpdate(ManagerNode.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(ManagerNode.TABLE_NAME, where, session);
    }

    public static ManagerNode retrieveByPK(int primaryKeyID, T0Session session)
        throws SQLException
    {
        // Boxes the int and delegates to the Integer overload, whose null check can then never
        // fire.
        return retrieveByPK(Integer.valueOf(primaryKeyID), session);
    }

    public static Stream<ManagerNode> doStream(Criteria criteria, T0Session session)
        throws SQLException
    {
        // The full list is selected before the stream is made, so every row is loaded even if the
        // stream is only partly consumed.
        return doSelect(criteria, session).stream();
    }

    /**
     * The nodes by ID.
     */
    public static Map<Integer, ManagerNode> doSelectManagerMap(Criteria criteria, T0Session session)
        throws SQLException
    {
        // LinkedHashMap keeps the nodes in select order. A repeated ID would keep its first
        // position but hold the later node.
        Map<Integer, ManagerNode> map = new LinkedHashMap<Integer, ManagerNode>();
        for (ManagerNode node : doSelect(criteria, session))
        {
            map.put(node.getManagerNodeID(), node);
        }
        return map;
    }

    /**
     * The nodes, read through a tenant's session (on a connection to the primary tenant's
     * database of its context).
     */
    public static List<ManagerNode> doSelectFromTNSession(Criteria criteria, TNSession session)
        throws SQLException
    {
        // The connection comes from the session's context and is passed where a T0Session is
        // expected. Try-with-resources closes it once the list is returned or an exception is
        // thrown.
        try (T0Connection connection = session.getContext().beginT0Connection())
        {
            return doSelect(criteria, connection);
        }
    }

    public static void populateSummaryFields(List<ManagerNode> nodes, ILimitedContext context)
    {
        // One ResourceManager for the context's default locale is shared by all nodes; an empty
        // list still creates it.
        ResourceManager rm = ResourceManager.getInstance(context.getDefaultLocale(), com.pelsavio.ds.platform.objects.CoreNamespace.CNS);
        for (ManagerNode node : nodes)
        {
            node.populateSummaryFields(rm);
        }
    }
}
