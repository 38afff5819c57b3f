package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The recommendations of every computer of a tenant, kept in memory (one HostRecoMemStore a
 * computer) and stored in the hostrecostores table. A tenant's stores are read all at once the
 * first time they are needed, since most questions (the recommendations of a policy, the
 * unresolved ones for alerts) span many computers.
 *
 * Changes (HostRecoMemQuery.createRecommendations, resolveHostRecommendation) are made in memory
 * and the computer is marked changed; markComplete writes the computer's store in a transaction
 * of its own and tells the other manager nodes to read it again. Deletions
 * (HostRecoMemQuery.deleteHostRecommendation...) are written in the caller's session at once.
 * The other nodes' messages (type RELOAD_HOST_RECO_STORE) reach reloadHostRecoStore.
 */
public class HostRecoMemDb
{
    private static final Log log = LogFactory.getLog(HostRecoMemDb.class);

    /**
     * The database type of the manager message that tells the other nodes to read stores again;
     * its string parameter lists the host IDs, separated by commas.
     */
    public static final int RELOAD_HOST_RECO_STORE_MESSAGE_TYPE = 100;

    private static final ManagerMessages.Type RELOAD_HOST_RECO_STORE = registerMessageType();

    /**
     * The stores of one tenant.
     */
    static final class TenantStores
    {
        final Map<Integer, HostRecoMemStore> stores = new HashMap<Integer, HostRecoMemStore>();

        /** Computers whose store changed in memory since it was last written. */
        final Set<Integer> changed = new HashSet<Integer>();

        /** Computers whose store is to be read again (another node changed it). */
        final Set<Integer> stale = new HashSet<Integer>();

        boolean allLoaded = false;
    }

    private static final Map<Integer, TenantStores> tenants = new ConcurrentHashMap<Integer, TenantStores>();

    private static ManagerMessages.Type registerMessageType()
    {
        try
        {
            return ManagerMessages.Type.registerType(CoreNamespace.CNS, "RELOAD_HOST_RECO_STORE", RELOAD_HOST_RECO_STORE_MESSAGE_TYPE,
                (message, tenantContext) -> {
                    if (message.getTenantID() != null)
                    {
                        markStale(message.getTenantID(), parseHostIDs(message.getFlags()));
                    }
                });
        }
        catch (IllegalArgumentException e)
        {
            log.error("The manager message type for recommendation stores could not be registered", e);
            return null;
        }
    }

    static TenantStores getTenant(Integer tenantID)
    {
        return tenants.computeIfAbsent(tenantID, id -> new TenantStores());
    }

    static TenantStores getTenant(TNSession session)
    {
        return getTenant(session.getTenantInfo().getID());
    }

    /**
     * The store of a computer (an empty one when it has no recommendations).
     *
     * @param reload true to read the computer's stored row again, unless its store has changes
     *        that are not written yet (those are kept)
     */
    public static HostRecoMemStore getHostRecommendationStore(Integer hostID, boolean reload, TNSession session)
        throws SQLException
    {
        TenantStores tenant = getTenant(session);
        synchronized (tenant)
        {
            HostRecoMemStore store = tenant.stores.get(hostID);
            boolean stale = tenant.stale.remove(hostID);
            if (store == null || ((reload || stale) && !tenant.changed.contains(hostID)))
            {
                store = readStore(hostID, session);
                tenant.stores.put(hostID, store);
            }
            return store;
        }
    }

    /**
     * The stores of all computers of the tenant that have recommendations, by host ID.
     */
    public static Map<Integer, HostRecoMemStore> getAllHostRecommendationStores(TNSession session)
        throws SQLException
    {
        TenantStores tenant = getTenant(session);
        synchronized (tenant)
        {
            if (!tenant.allLoaded)
            {
                for (HostRecoStore row : HostRecoStorePeer.doSelect(new Criteria(), session))
                {
                    if (!tenant.changed.contains(row.getHostID()))
                    {
                        tenant.stores.put(row.getHostID(), toStore(row));
                    }
                }
                tenant.stale.clear();
                tenant.allLoaded = true;
            }
            else if (!tenant.stale.isEmpty())
            {
                for (Integer hostID : new ArrayList<Integer>(tenant.stale))
                {
                    if (!tenant.changed.contains(hostID))
                    {
                        tenant.stores.put(hostID, readStore(hostID, session));
                    }
                }
                tenant.stale.clear();
            }
            Map<Integer, HostRecoMemStore> stores = new HashMap<Integer, HostRecoMemStore>();
            for (Map.Entry<Integer, HostRecoMemStore> entry : tenant.stores.entrySet())
            {
                if (!entry.getValue().isEmpty())
                {
                    stores.put(entry.getKey(), entry.getValue());
                }
            }
            return stores;
        }
    }

    /**
     * The stores of these computers (empty ones for computers without recommendations).
     */
    public static Map<Integer, HostRecoMemStore> getHostRecommendationStores(Collection<Integer> hostIDs, TNSession session)
        throws SQLException
    {
        Map<Integer, HostRecoMemStore> stores = new HashMap<Integer, HostRecoMemStore>();
        for (Integer hostID : hostIDs)
        {
            if (hostID != null)
            {
                stores.put(hostID, getHostRecommendationStore(hostID, false, session));
            }
        }
        return stores;
    }

    private static HostRecoMemStore readStore(Integer hostID, TNSession session)
        throws SQLException
    {
        List<HostRecoStore> rows = HostRecoStorePeer.doSelect(new Criteria(new Where(HostRecoStore.HOSTID, hostID)), session);
        return rows.isEmpty() ? new HostRecoMemStore(hostID) : toStore(rows.get(0));
    }

    private static HostRecoMemStore toStore(HostRecoStore row)
    {
        try
        {
            return HostRecoMemStore.fromRecords(row.getHostID(), row.getRecoScanStore());
        }
        catch (IllegalArgumentException e)
        {
            log.warn("Recommendations of host " + row.getHostID() + " are unreadable and are dropped: " + e.getMessage());
            return new HostRecoMemStore(row.getHostID());
        }
    }

    /**
     * Notes that the computer's store changed in memory; markComplete writes it.
     */
    static void markChanged(Integer hostID, TNSession session)
    {
        TenantStores tenant = getTenant(session);
        synchronized (tenant)
        {
            tenant.changed.add(hostID);
        }
    }

    /**
     * Writes the computer's store in the session (replacing its row) and clears its changed mark.
     */
    public static void saveHostRecommendationStore(Integer hostID, TNSession session)
        throws SQLException
    {
        TenantStores tenant = getTenant(session);
        HostRecoMemStore store;
        synchronized (tenant)
        {
            store = tenant.stores.get(hostID);
            tenant.changed.remove(hostID);
        }
        HostRecoStorePeer.doDelete(new Where(HostRecoStore.HOSTID, hostID), session);
        if (store != null && !store.isEmpty())
        {
            HostRecoStore row = new HostRecoStore();
            row.setHostID(hostID);
            row.setRecoScanStore(store.getRecords());
            row.setLastUpdated(new Date());
            row.save(session);
        }
    }

    /**
     * Ends a change of the computer's recommendations: its store, when changed, is written in a
     * transaction of its own and the other nodes are told to read it again. Failures are logged:
     * the store stays changed and is written by the next markComplete.
     */
    public static void markComplete(Integer hostID, ILimitedContext context)
    {
        if (hostID == null)
        {
            return;
        }
        TenantStores tenant = getTenant(context.getTenantInfo().getID());
        synchronized (tenant)
        {
            if (!tenant.changed.contains(hostID))
            {
                return;
            }
        }
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            saveHostRecommendationStore(hostID, transaction);
            context.commit(transaction);
            List<Integer> hostIDs = new ArrayList<Integer>(1);
            hostIDs.add(hostID);
            notifyOtherNodesToReloadForHosts(hostIDs, transaction);
        }
        catch (SQLException e)
        {
            markChangedAgain(tenant, hostID);
            log.error("Unable to store the recommendations of host " + hostID, e);
        }
        finally
        {
            context.rollback(transaction);
        }
    }

    private static void markChangedAgain(TenantStores tenant, Integer hostID)
    {
        synchronized (tenant)
        {
            tenant.changed.add(hostID);
        }
    }

    /**
     * Tells the other manager nodes to read the stores of these computers again.
     */
    public static void notifyOtherNodesToReloadForHosts(List<Integer> hostIDs, TNSession session)
    {
        if (hostIDs == null || hostIDs.isEmpty())
        {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (Integer hostID : hostIDs)
        {
            if (ids.length() > 0)
            {
                ids.append(',');
            }
            ids.append(hostID);
        }
        ManagerMessages.createManagerMessage(RELOAD_HOST_RECO_STORE, null, ids.toString(), session.getContext());
    }

    /**
     * Reads the stores of these computers (host IDs separated by commas) again when next needed.
     * What another node's RELOAD_HOST_RECO_STORE message does.
     */
    public static void reloadHostRecoStore(String hostIDs, ILimitedContext context)
    {
        markStale(context.getTenantInfo().getID(), parseHostIDs(hostIDs));
    }

    private static void markStale(Integer tenantID, List<Integer> hostIDs)
    {
        TenantStores tenant = tenants.get(tenantID);
        if (tenant == null)
        {
            return;
        }
        synchronized (tenant)
        {
            for (Integer hostID : hostIDs)
            {
                if (!tenant.changed.contains(hostID))
                {
                    tenant.stale.add(hostID);
                    if (!tenant.allLoaded)
                    {
                        tenant.stores.remove(hostID);
                    }
                }
            }
        }
    }

    static List<Integer> parseHostIDs(String hostIDs)
    {
        List<Integer> ids = new ArrayList<Integer>();
        if (hostIDs == null)
        {
            return ids;
        }
        for (String id : hostIDs.split(","))
        {
            try
            {
                ids.add(Integer.valueOf(id.trim()));
            }
            catch (NumberFormatException e)
            {
                log.debug("Ignoring host ID " + id + " in a recommendation store reload");
            }
        }
        return ids;
    }

    /**
     * Forgets the stores of a tenant (for example when the tenant is deleted).
     */
    public static void clearTenant(Integer tenantID)
    {
        tenants.remove(tenantID);
    }
}
