package com.dranotix.manager.core.db;

import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static access to the agentevents table, and the plug-ins that turn agents' events into active host errors.
 */
public class AgentEventPeer extends PersistentPeer
{
    public static List<AgentEvent> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AgentEvent.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(AgentEvent.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(AgentEvent.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(AgentEvent.TABLE_NAME, where, session);
    }

    /**
     * Reads a module's agent events: each plug-in is offered every fetched event and handles the
     * codes of its module. An event it handles it stores in the link map, under the system event
     * logged for it (or under null).
     */
    public static abstract class ActiveHostErrorPlugin
    {
        /**
         * Handles an event of this plug-in's module: raises or clears its active host errors
         * through the utility object (when given), and adds the agent event to the link map.
         * Returns false for an event the plug-in does not handle.
         *
         * @param stateHost the host whose state the event changes (for an agentless computer, the
         *            appliance's record of it)
         * @param configurationHost the computer the event is stored for
         */
        public abstract boolean saveLinkedAgentEvents(com.dranotix.manager.core.protocol.objects.AgentEvent event, SystemEvent systemEvent, Host stateHost, Host configurationHost, ActiveHostErrorUtilityObject aheUtilityObject, HashMap<SystemEvent, List<AgentEvent>> linkMap, int origin, TNSession session)
            throws SQLException;

        /**
         * Clears the errors that a reboot of the agent's computer resolves.
         */
        public void handleAgentReboot(ActiveHostErrorUtilityObject aheUtilityObject)
            throws SQLException
        {
        }
    }

    private static final Map<Namespace, List<ActiveHostErrorPlugin>> plugins = new LinkedHashMap<Namespace, List<ActiveHostErrorPlugin>>();

    public static void registerPlugin(Namespace namespace, ActiveHostErrorPlugin plugin)
    {
        synchronized (plugins)
        {
            plugins.computeIfAbsent(namespace, ns -> new ArrayList<ActiveHostErrorPlugin>()).add(plugin);
        }
    }

    public static void deregisterAllPlugins(Namespace namespace)
    {
        synchronized (plugins)
        {
            plugins.remove(namespace);
        }
    }

    private static List<ActiveHostErrorPlugin> getPlugins()
    {
        List<ActiveHostErrorPlugin> all = new ArrayList<ActiveHostErrorPlugin>();
        synchronized (plugins)
        {
            for (List<ActiveHostErrorPlugin> list : plugins.values())
            {
                all.addAll(list);
            }
        }
        return all;
    }

    /**
     * Offers the event to the plug-ins in turn until one handles it; false when none does.
     */
    public static boolean saveLinkedAgentEvents(com.dranotix.manager.core.protocol.objects.AgentEvent event, SystemEvent systemEvent, Host stateHost, Host configurationHost, ActiveHostErrorUtilityObject aheUtilityObject, HashMap<SystemEvent, List<AgentEvent>> linkMap, int origin, TNSession session)
        throws SQLException
    {
        for (ActiveHostErrorPlugin plugin : getPlugins())
        {
            if (plugin.saveLinkedAgentEvents(event, systemEvent, stateHost, configurationHost, aheUtilityObject, linkMap, origin, session))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells every plug-in that the agent's computer rebooted.
     */
    public static void handleAgentReboot(ActiveHostErrorUtilityObject aheUtilityObject)
        throws SQLException
    {
        for (ActiveHostErrorPlugin plugin : getPlugins())
        {
            plugin.handleAgentReboot(aheUtilityObject);
        }
    }

    /**
     * Files the agent event under its system event (which may be null) in the link map.
     */
    public static void updateLinkMap(HashMap<SystemEvent, List<AgentEvent>> linkMap, SystemEvent systemEvent, AgentEvent agentEvent)
    {
        if (agentEvent == null)
        {
            return;
        }
        List<AgentEvent> agentEvents = linkMap.get(systemEvent);
        if (agentEvents == null)
        {
            agentEvents = new ArrayList<AgentEvent>();
            linkMap.put(systemEvent, agentEvents);
        }
        agentEvents.add(agentEvent);
    }

    /**
     * Stores the agent events of the link map, each with the ID of the system event it is filed
     * under. The system events must have been saved already; those under null are stored
     * unlinked.
     */
    public static void saveLinkMap(HashMap<SystemEvent, List<AgentEvent>> linkMap, TNSession session)
        throws SQLException
    {
        List<AgentEvent> toInsert = new ArrayList<AgentEvent>();
        for (Map.Entry<SystemEvent, List<AgentEvent>> entry : linkMap.entrySet())
        {
            Long systemEventID = entry.getKey() == null ? null : entry.getKey().getSystemEventID();
            for (AgentEvent agentEvent : entry.getValue())
            {
                agentEvent.setSystemEventID(systemEventID);
                toInsert.add(agentEvent);
            }
        }
        if (!toInsert.isEmpty())
        {
            PersistentPeer.doBatchInsert(toInsert, session);
        }
    }
}
