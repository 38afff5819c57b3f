/*
 * Static helpers for host interface rows: reading by key or criteria, counting, bulk updating and
 * deleting, each handing off to PersistentPeer with the HostInterface class or table name and the
 * caller's session. retrieveByHostID builds an equality criteria on the host ID, sorts it by the
 * NAME column and runs it through doSelect. populateSummaryFields works on interfaces already
 * read: it maps type IDs to names from the given type list and writes each interface's summary
 * type.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static access to the hostinterfaces table.
 */
public class HostInterfacePeer extends PersistentPeer
{
    public static HostInterface retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (HostInterface)PersistentPeer.retrieveByPK(new HostInterface(), primaryKeyID, session);
    }

    public static List<HostInterface> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostInterface.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(HostInterface.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(HostInterface.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostInterface.TABLE_NAME, where, session);
    }

    /**
     * The computer's interfaces, by name.
     */
    public static List<HostInterface> retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(HostInterface.HOSTID, hostID));
        // The NAME column is looked up in the static schema table and passed with the flag true as
        // the sort order for the criteria.
        criteria.orderBy(HostInterface.getSchemaTableStatic().get(HostInterface.NAME), true);
        return doSelect(criteria, session);
    }

    /**
     * Fills each interface's summary fields; the interface types (may be null) give the type
     * names.
     */
    public static void populateSummaryFields(List<HostInterface> hostInterfaces, List<InterfaceType> interfaceTypes, TNSession session)
    {
        // Maps type ID to type name. It stays empty when interfaceTypes is null, so every
        // interface that has a type ID then gets a null summary type.
        Map<Integer, String> typeNames = new HashMap<Integer, String>();
        if (interfaceTypes != null)
        {
            for (InterfaceType interfaceType : interfaceTypes)
            {
                typeNames.put(interfaceType.getInterfaceTypeID(), interfaceType.getName());
            }
        }
        for (HostInterface hostInterface : hostInterfaces)
        {
            // An interface with no type ID gets the empty string. One whose ID is missing from the
            // map gets null, because HashMap.get returns null for an absent key. Example: types {3
            // -> "Wired"} give type 3 -> "Wired", type 5 -> null, and no type -> "".
            hostInterface.setSummaryInterfaceType(hostInterface.getInterfaceTypeID() == null ? "" : typeNames.get(hostInterface.getInterfaceTypeID()));
        }
    }
}
