/*
 * Static helpers that select, count, load by key, delete and find unique names in the
 * hostassetimportances table. Each one passes HostAssetImportance to the matching generic
 * PersistentPeer method. createOrRetrieveHostAssetImportance picks the object a properties screen
 * edits.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the hostassetimportances table.
 */
public class HostAssetImportancePeer extends PersistentPeer
{
    public static HostAssetImportance retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A blank HostAssetImportance tells the generic lookup which table and type to load into.
        return (HostAssetImportance)PersistentPeer.retrieveByPK(new HostAssetImportance(), primaryKeyID, session);
    }

    public static List<HostAssetImportance> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(HostAssetImportance.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(HostAssetImportance.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(HostAssetImportance.TABLE_NAME, where, session);
    }

    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // Asks for a value not yet used in the Name column, starting from defaultName.
        return PersistentPeer.getUniqueName(HostAssetImportance.class, "Name", defaultName, session);
    }

    /**
     * The asset importance the properties screen edits: the one of its "hostAssetImportanceID"
     * parameter, or a new one when the parameter is missing or names none.
     */
    public static HostAssetImportance createOrRetrieveHostAssetImportance(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("hostAssetImportanceID");
        if (id != null)
        {
            // The lookup is a Where on the ID column, so an ID with no row gives an empty list and
            // falls through to a new object.
            List<HostAssetImportance> found = doSelect(new Criteria(new Where(HostAssetImportance.HOSTASSETIMPORTANCEID, id)), session);
            if (!found.isEmpty())
            {
                return found.get(0);
            }
        }
        // A fresh, unsaved object, returned for example when the id is null or when id 42 has no
        // row.
        return new HostAssetImportance();
    }
}
