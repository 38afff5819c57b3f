/*
 * Static lookups of VirtualVM rows over the caller's TNSession, plus one query that spans tables.
 * getFastPathDriverVersion chains three steps: the appliance's HostID finds its VirtualVM, that
 * row's ESXHostID finds a VirtualESX through VirtualESXPeer.retrieveByHostID, and that row
 * supplies the version. A null or missing link at any step ends the chain with null.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the virtual machine records.
 */
public class VirtualVMPeer extends PersistentPeer
{
    public static VirtualVM retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (VirtualVM)PersistentPeer.retrieveByPK(new VirtualVM(), primaryKeyID, session);
    }

    public static List<VirtualVM> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(VirtualVM.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(VirtualVM.TABLE_NAME, where, session);
    }

    public static VirtualVM retrieveByHostID(Integer hostID, TNSession session)
        throws SQLException
    {
        if (hostID == null)
        {
            return null;
        }
        // The HostID column is declared unique in VirtualVM, so at most one row matches; an empty
        // result gives null.
        List<VirtualVM> found = doSelect(new Criteria().where(VirtualVM.HOSTID, hostID), session);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The version of the old fast path (filter) driver on the ESXi server that runs the appliance;
     * null when it has none (or the server is not known).
     */
    public static String getFastPathDriverVersion(Host appliance, TNSession session)
        throws SQLException
    {
        // A null appliance gives null here without running any query.
        VirtualVM vm = appliance == null ? null : retrieveByHostID(appliance.getHostID(), session);
        if (vm == null || vm.getESXHostID() == null)
        {
            return null;
        }
        // ESXHostID is passed to a lookup by HostID, so it must hold the hosts-table ID of the
        // server, not a VirtualESX primary key.
        VirtualESX esx = VirtualESXPeer.retrieveByHostID(vm.getESXHostID(), session);
        String version = esx == null ? null : esx.getFilterDriverVersion();
        // Folds the empty string into null so callers test one case; any non-empty string is
        // returned unchanged.
        return version == null || version.isEmpty() ? null : version;
    }
}
