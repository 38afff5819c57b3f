/*
 * Static wrappers that bind the generic PersistentPeer operations to
 * VirtualApplianceSVMUpgradeTask. Reads and counts go by class, while bulk updates and deletes go
 * by table name.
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
 * Queries of the appliance service VM upgrade tasks.
 */
public class VirtualApplianceSVMUpgradeTaskPeer extends PersistentPeer
{
    public static VirtualApplianceSVMUpgradeTask retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // Returns null for a null key without running a query, and otherwise casts the generic
        // result to the task type.
        return primaryKeyID == null ? null : (VirtualApplianceSVMUpgradeTask)PersistentPeer.retrieveByPK(new VirtualApplianceSVMUpgradeTask(), primaryKeyID, session);
    }

    public static List<VirtualApplianceSVMUpgradeTask> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(VirtualApplianceSVMUpgradeTask.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Counts the rows matching the criteria without building objects for them.
        return PersistentPeer.doCount(VirtualApplianceSVMUpgradeTask.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Addresses the table by name rather than by class, setting the given values on the rows
        // matched by where.
        PersistentPeer.doUpdate(VirtualApplianceSVMUpgradeTask.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(VirtualApplianceSVMUpgradeTask.TABLE_NAME, where, session);
    }
}
