package com.dranotix.manager.core.configuration;

import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

/**
 * Shared steps of building a computer's security configuration: resolving the common objects
 * (IP lists, port lists, schedules) that the rules refer to by ID, and the modules' final
 * callbacks, which may still change the configuration before it is sent.
 */
public class SecurityConfigurationFactory
{
    private static final ThingsByNamespace<ProtocolObjectCallback> finalProtocolCallbacks = new ThingsByNamespace<ProtocolObjectCallback>();

    public static void registerFinalProtocolCallback(Namespace namespace, ProtocolObjectCallback callback)
    {
        finalProtocolCallbacks.addTo(namespace, callback);
    }

    public static void deregisterFinalProtocolCallback(Namespace namespace)
    {
        finalProtocolCallbacks.removeAllFrom(namespace);
    }

    /**
     * Runs every module's final callback on the finished configuration, in registration order.
     */
    public static void runFinalProtocolCallbacks(ProtocolObject configuration, IHost configurationHost, IHost stateHost,
            Context context)
    {
        for (ProtocolObjectCallback callback : finalProtocolCallbacks.getAll())
        {
            callback.callback(configuration, configurationHost, stateHost, context);
        }
    }

    /** Adds the IP lists of these IDs to the collection; IDs of deleted lists are skipped. */
    public static void addIPListsToCollection(Set<Integer> ids, Collection<IPList> collection, TNSession session)
        throws SQLException
    {
        if (ids != null && !ids.isEmpty())
        {
            collection.addAll(PersistentObjectCache.getObjects(IPList.class, ids, session, false));
        }
    }

    /** Adds the port lists of these IDs to the collection; IDs of deleted lists are skipped. */
    public static void addPortListsToCollection(Set<Integer> ids, Collection<PortList> collection, TNSession session)
        throws SQLException
    {
        if (ids != null && !ids.isEmpty())
        {
            collection.addAll(PersistentObjectCache.getObjects(PortList.class, ids, session, false));
        }
    }

    /** Adds the schedules of these IDs to the collection; IDs of deleted schedules are skipped. */
    public static void addSchedulesToCollection(Set<Integer> ids, Collection<Schedule> collection, TNSession session)
        throws SQLException
    {
        if (ids != null && !ids.isEmpty())
        {
            collection.addAll(PersistentObjectCache.getObjects(Schedule.class, ids, session, false));
        }
    }
}
