/*
 * Gives static select, count, update, delete and batch-insert access to the CloudInstanceMetadata
 * rows. Each method hands its arguments to the matching PersistentPeer operation, together with
 * the entity class or the table name.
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
 * Static access to the cloudinstancemetadata table.
 */
public class CloudInstanceMetadataPeer extends PersistentPeer
{
    public static List<CloudInstanceMetadata> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(CloudInstanceMetadata.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(CloudInstanceMetadata.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Updates and deletes are addressed by table name, not by class, so the Values and Where
        // passed in must name columns of CloudInstanceMetadata.TABLE_NAME.
        PersistentPeer.doUpdate(CloudInstanceMetadata.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(CloudInstanceMetadata.TABLE_NAME, where, session);
    }

    public static void doBatchInsert(List<CloudInstanceMetadata> list, TNSession session)
        throws SQLException
    {
        // Unlike the other methods, this one passes no class or table name; the typed list goes to
        // the generic helper unchanged.
        PersistentPeer.doBatchInsert(list, session);
    }
}
