/*
 * Static entry points for scancachepolicyobjects: each method passes the ScanCachePolicyObject
 * class or TABLE_NAME to the matching PersistentPeer helper with the caller's session.
 * createOrRetrieveCachePolicyObject chooses, from the request's id, between a fresh unsaved object
 * and the stored row, and getUniqueName supplies a name not yet taken in the Name column.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Static access to the scancachepolicyobjects table.
 */
public class ScanCachePolicyObjectPeer extends PersistentPeer
{
    public static ScanCachePolicyObject retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null without a database call.
        return primaryKeyID == null ? null : (ScanCachePolicyObject)PersistentPeer.retrieveByPK(new ScanCachePolicyObject(), primaryKeyID, session);
    }

    public static List<ScanCachePolicyObject> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(ScanCachePolicyObject.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(ScanCachePolicyObject.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(ScanCachePolicyObject.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(ScanCachePolicyObject.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<ScanCachePolicyObject> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(ScanCachePolicyObject.class, items, writer, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // Passes the literal "Name", which equals ScanCachePolicyObject.NAME, the unique naming
        // column.
        return PersistentPeer.getUniqueName(ScanCachePolicyObject.class, "Name", defaultName, session);
    }

    /**
     * A new object when the request's scanCachePolicyObjectID is missing or 0, else the stored one.
     */
    public static ScanCachePolicyObject createOrRetrieveCachePolicyObject(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("scanCachePolicyObjectID");
        // Both null and 0 select a new, unsaved object, so 0 is never looked up as a key.
        if (id == null || id.intValue() == 0)
        {
            return new ScanCachePolicyObject();
        }
        // Any other id, such as 7, goes to retrieveByPK; this method does not itself check that a
        // row was found.
        return retrieveByPK(id, session);
    }
}
