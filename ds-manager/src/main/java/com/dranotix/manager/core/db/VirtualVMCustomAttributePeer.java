/*
 * Binds the generic PersistentPeer select and delete to VirtualVMCustomAttribute and its table,
 * using the caller's TNSession. doDelete removes rows that match a Where by table name, without
 * loading them as objects.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the vCenter custom attributes of the VirtualVM records.
 */
public class VirtualVMCustomAttributePeer extends PersistentPeer
{
    public static List<VirtualVMCustomAttribute> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(VirtualVMCustomAttribute.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(VirtualVMCustomAttribute.TABLE_NAME, where, session);
    }
}
