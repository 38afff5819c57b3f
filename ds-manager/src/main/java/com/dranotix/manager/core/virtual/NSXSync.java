package com.dranotix.manager.core.virtual;

import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings the NSX manager of a vCenter connector in line with the manager: with policy sync on,
 * one profile configuration per policy; with it off, only the default one.
 */
public class NSXSync
{
    private static final Log log = LogFactory.getLog(NSXSync.class);

    private NSXSync()
    {
    }

    /** Syncs the connector's NSX manager holding the NSX sync lock; nothing for a connector without one. */
    public static void doLockedNSXSync(Integer virtualID, ILimitedContext context) throws Exception
    {
        if (virtualID == null || virtualID.intValue() <= 0)
        {
            return;
        }
        Locks.withLock(Locks.LockInstance.SYNCHRONIZING_NSX, virtualID, context, "NSX sync", () -> doNSXSync(virtualID, context));
    }

    /** Syncs (the caller holds the lock). */
    public static void doNSXSync(Integer virtualID, ILimitedContext context) throws Exception
    {
        NSXManager manager;
        List<SecurityProfile> profiles;
        try (TNConnection connection = context.beginConnection())
        {
            Virtual virtual = VirtualPeer.retrieveByPK(virtualID, connection);
            manager = NSXUtilities.getNSXManagerFromVirtual(virtual, connection);
            if (manager == null)
            {
                return;
            }
            profiles = SecurityProfilePeer.doSelect(new Criteria(), connection);
        }
        NSXUtilities.createRequest(manager, context).nsxSyncProfilesToProfileConfigurations(profiles, manager.isNSXPolicySync(), context);
        log.info("NSX manager " + manager.getNSXAddress() + " synced with " + profiles.size() + " policies");
    }
}
