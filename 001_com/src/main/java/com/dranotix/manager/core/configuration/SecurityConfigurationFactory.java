package com.dranotix.manager.core.configuration;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.protocol.objects.AllSCCPFactories;
import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.AgentConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationInnerList;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;
import com.pelsavio.ds.platform.objects.protocol.RequiredCommonObjects;
import com.pelsavio.ds.platform.objects.protocol.ScanSettingsSet;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Builds a computer's security configuration: the parts of every module's provider merged, the
 * common objects (IP lists, port lists, schedules, scan cache policies) that the rules refer to by
 * ID, and the modules' final callbacks, which may still change the configuration before it is
 * sent.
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

    /**
     * The configuration to send to the agent of stateHost: each provider of
     * AllSCCPFactories.getProviders() adds its parts for configurationHost's settings and rules and
     * stateHost's agent, then records in the job the active errors it found; the common objects
     * the parts need are added once, and the final callbacks run last.
     */
    public static SecurityConfiguration createSecurityConfiguration(Host configurationHost, Host stateHost, HostUpdaterJob job,
            TNSession session) throws Exception
    {
        long startTime = System.currentTimeMillis();
        SecurityConfigurationComponents components = new SecurityConfigurationComponents();
        List<AbstractSecurityConfigurationComponentProvider> providers = AllSCCPFactories.getProviders();
        for (AbstractSecurityConfigurationComponentProvider provider : providers)
        {
            merge(components, provider.getSecurityConfigurationComponents(configurationHost, stateHost, job, startTime, session));
        }
        addCommonObjects(components, session);
        for (AbstractSecurityConfigurationComponentProvider provider : providers)
        {
            provider.spoolActiveErrors(job, configurationHost, stateHost);
        }
        SecurityConfiguration configuration = new SecurityConfiguration(stateHost.getHostID(), startTime, components);
        runFinalProtocolCallbacks(configuration, configurationHost, stateHost, job.context);
        return configuration;
    }

    /** Adds a provider's parts to the configuration's. */
    static void merge(SecurityConfigurationComponents into, SecurityConfigurationComponents from)
    {
        if (from == null)
        {
            return;
        }
        into.setHostFiltersComponents(merge(into.getHostFiltersComponents(), from.getHostFiltersComponents()));
        into.setSecurityConfigComponents(merge(into.getSecurityConfigComponents(), from.getSecurityConfigComponents()));
        into.setSecurityProfileComponents(merge(into.getSecurityProfileComponents(), from.getSecurityProfileComponents()));
        into.setScanCachePolicyAssignments(merge(into.getScanCachePolicyAssignments(), from.getScanCachePolicyAssignments()));
        AgentConfigurationSet agentConfig = from.getAgentConfigComponents();
        if (agentConfig != null)
        {
            if (into.getAgentConfigComponents() == null)
            {
                into.setAgentConfigComponents(new AgentConfigurationSet());
            }
            AgentConfigurationSet target = into.getAgentConfigComponents();
            merge(target.getTopLevelSet(), agentConfig.getTopLevelSet());
            merge(target.getFeature(), agentConfig.getFeature());
            target.setLogConfiguration(merge(target.getLogConfiguration(), agentConfig.getLogConfiguration()));
        }
        ScanSettingsSet scanSettings = from.getScanSettings();
        if (scanSettings != null)
        {
            if (into.getScanSettings() == null)
            {
                into.setScanSettings(new ScanSettingsSet());
            }
            into.getScanSettings().setScanCacheSettings(merge(into.getScanSettings().getScanCacheSettings(), scanSettings.getScanCacheSettings()));
        }
        RequiredCommonObjects required = into.getRequiredCommonObjects();
        required.ipListIDs.addAll(from.requiredCommonObjects.ipListIDs);
        required.portListIDs.addAll(from.requiredCommonObjects.portListIDs);
        required.scheduleIDs.addAll(from.requiredCommonObjects.scheduleIDs);
        required.scanCachePolicyIDs.addAll(from.requiredCommonObjects.scanCachePolicyIDs);
        required.fakeIPs.addAll(from.requiredCommonObjects.fakeIPs);
    }

    /**
     * The two sets as one (into, filled, when both have content): the attributes of from win; a
     * list of a class that into already has gets from's objects appended.
     */
    static ConfigurationSet merge(ConfigurationSet into, ConfigurationSet from)
    {
        if (from == null || from == into)
        {
            return into;
        }
        if (into == null)
        {
            return from;
        }
        into.getAttributes().putAll(from.getAttributes());
        into.elements.addAll(from.elements);
        for (ConfigurationInnerList list : from.innerLists)
        {
            ConfigurationInnerList same = null;
            for (int i = 0; same == null && i < into.innerLists.size(); i++)
            {
                if (into.innerLists.get(i).getName().equals(list.getName()))
                {
                    same = into.innerLists.get(i);
                }
            }
            if (same == null)
            {
                into.innerLists.add(list);
            }
            else
            {
                List<Object> objects = new ArrayList<Object>(same.getObjects());
                objects.addAll(list.getObjects());
                into.innerLists.set(into.innerLists.indexOf(same),
                        same.getType() != null ? new ConfigurationInnerList(same.getType(), objects) : new ConfigurationInnerList(same.getName(), objects));
            }
        }
        return into;
    }

    /**
     * Puts the common objects that the parts refer to into the SecurityConfig part, as the lists
     * IPLists, PortLists, Schedules and ScanCachePolicyObjects.
     */
    static void addCommonObjects(SecurityConfigurationComponents components, TNSession session) throws SQLException
    {
        RequiredCommonObjects required = components.getRequiredCommonObjects();
        ConfigurationSet common = new ConfigurationSet();
        List<IPList> ipLists = new ArrayList<IPList>();
        addIPListsToCollection(required.ipListIDs, ipLists, session);
        List<PortList> portLists = new ArrayList<PortList>();
        addPortListsToCollection(required.portListIDs, portLists, session);
        List<Schedule> schedules = new ArrayList<Schedule>();
        addSchedulesToCollection(required.scheduleIDs, schedules, session);
        List<ScanCachePolicyObject> scanCachePolicies = new ArrayList<ScanCachePolicyObject>();
        if (!required.scanCachePolicyIDs.isEmpty())
        {
            scanCachePolicies.addAll(PersistentObjectCache.getObjects(ScanCachePolicyObject.class, required.scanCachePolicyIDs, session, false));
        }
        addList(common, IPList.class, ipLists);
        addList(common, PortList.class, portLists);
        addList(common, Schedule.class, schedules);
        addList(common, ScanCachePolicyObject.class, scanCachePolicies);
        if (!common.isEmpty())
        {
            components.setSecurityConfigComponents(merge(components.getSecurityConfigComponents(), common));
        }
    }

    private static void addList(ConfigurationSet set, Class<?> type, List<?> objects)
    {
        if (!objects.isEmpty())
        {
            set.innerLists.add(new ConfigurationInnerList(type, objects));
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
