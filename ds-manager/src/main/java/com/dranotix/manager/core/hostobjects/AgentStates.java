package com.dranotix.manager.core.hostobjects;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent states a computer can be in, by code (hosts.AgentStateCode). Codes 0, 301, 310 and
 * 501 are the states of an activated agent (online, activating, updating, offline); the others
 * are states of a computer the manager does not manage yet, as found by asking its agent.
 */
public class AgentStates
{
    private static AgentState state(int code, String key)
    {
        return new AgentState(code, new Resource(CoreNamespace.CNS, "all.agentStates.titles." + key));
    }

    public static final AgentState MANAGED_ONLINE_STATE = state(0, "managedOnline");
    /** An agent is installed and waits for activation. */
    public static final AgentState INSTALLED_STATE = state(50, "activationRequired");
    public static final AgentState NO_AGENT_STATE = state(100, "noAgent");
    /** The agent was activated, but the manager has no record of it. */
    public static final AgentState ACTIVATED_STATE = state(110, "alreadyActivated");
    /** The agent holds this manager's certificate (activated by this manager before). */
    public static final AgentState HAS_DSM_CERT_STATE = state(111, "hasManagerCertificate");
    public static final AgentState OTHER_DSM_AGENT_STATE = state(120, "otherManager");
    public static final AgentState AGENT_VERSION_NOT_SUPPORTED_STATE = state(130, "versionNotSupported");
    public static final AgentState UNKNOWN_STATE = state(140, "unknown");
    public static final AgentState ACTIVATING_STATE = state(301, "activating");
    public static final AgentState UPDATING_STATE = state(310, "updating");
    public static final AgentState COMMUNICATIONS_ERROR_STATE = state(401, "communicationsError");
    public static final AgentState DEACTIVATED_STATE = state(402, "deactivated");
    public static final AgentState OFFLINE_STATE = state(501, "offline");

    private static final AgentStates instance = new AgentStates();

    private final Map<Integer, AgentState> states = new ConcurrentHashMap<Integer, AgentState>();

    private AgentStates()
    {
        for (AgentState s : new AgentState[] { MANAGED_ONLINE_STATE, INSTALLED_STATE, NO_AGENT_STATE, ACTIVATED_STATE,
                HAS_DSM_CERT_STATE, OTHER_DSM_AGENT_STATE, AGENT_VERSION_NOT_SUPPORTED_STATE, UNKNOWN_STATE,
                ACTIVATING_STATE, UPDATING_STATE, COMMUNICATIONS_ERROR_STATE, DEACTIVATED_STATE, OFFLINE_STATE })
        {
            registerActiveHostObject(s);
        }
    }

    public static AgentStates getInstance()
    {
        return instance;
    }

    public void registerActiveHostObject(AgentState state)
    {
        states.put(Integer.valueOf(state.getCode()), state);
    }

    public void deregisterActiveHostObject(AgentState state)
    {
        states.remove(Integer.valueOf(state.getCode()), state);
    }

    /**
     * The state of a code; an unknown code gives UNKNOWN_STATE.
     */
    public AgentState getSpecificObject(int code)
    {
        AgentState state = states.get(Integer.valueOf(code));
        return state == null ? UNKNOWN_STATE : state;
    }

    public List<AgentState> getAll()
    {
        List<AgentState> all = new ArrayList<AgentState>(states.values());
        all.sort((a, b) -> Integer.compare(a.getCode(), b.getCode()));
        return Collections.unmodifiableList(all);
    }

    /** Whether the code is one of an activated agent (managed by this manager). */
    public static boolean isManaged(int code)
    {
        return code == 0 || code == 301 || code == 310 || code == 501;
    }
}
