/*
 * Static data-access helpers for PayloadFilter2Metadata rows, delegating select, count, update,
 * delete and XML output to the inherited PersistentPeer methods. Update and delete name the table
 * by the literal "payloadfilter2metadatas" rather than a constant. doSelectWherePayloadFilter2ID
 * adds a filtered select that rejects unusable IDs before querying.
 */
package com.pelsavio.ds.network.db;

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

public class PayloadFilter2MetadataPeer extends PersistentPeer
{
    public static PayloadFilter2Metadata retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException
    {
        return (PayloadFilter2Metadata)retrieveByPK(new PayloadFilter2Metadata(), primaryKeyID, session);
    }

    public static List<PayloadFilter2Metadata> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        return doSelect(PayloadFilter2Metadata.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException
    {
        return doCount(PayloadFilter2Metadata.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
    {
        doUpdate("payloadfilter2metadatas", values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException
    {
        doDelete("payloadfilter2metadatas", where, session);
    }

    public static void doDelete(TNSession session) throws SQLException
    {
        // Unlike the overload above, this passes no Where condition to the base delete.
        doDelete("payloadfilter2metadatas", null, session);
    }

    public static void toXML(Collection<PayloadFilter2Metadata> items, XMLWriter writer, ITNSession session) throws Exception
    {
        toXML(PayloadFilter2Metadata.class, items, writer, session);
    }

    /**
      * @param payloadFilter2ID that the metadatas should relate to
      * @return List of PayloadFilter2Metadata objects that are associated with the passed in payloadFilter2ID,
      *         or null if the ID is null or not positive
      */

    public static List<PayloadFilter2Metadata> doSelectWherePayloadFilter2ID(Integer payloadFilter2ID, TNSession session) throws SQLException
    {
        // Null, zero and negative IDs return null rather than an empty list, and no query runs, so
        // callers must null-check. For example, an ID of 0 or -5 returns null at once, while 7
        // goes on to the select.
        if (payloadFilter2ID == null || payloadFilter2ID.intValue() <= 0) {
            return null;
        }
        // Matches rows whose PayloadFilter2ID column equals the given ID.
        return PersistentPeer.doSelect(PayloadFilter2Metadata.class, new Criteria().where("PayloadFilter2ID", payloadFilter2ID), session);
    }
}
