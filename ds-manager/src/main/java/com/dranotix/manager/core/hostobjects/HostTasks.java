package com.dranotix.manager.core.hostobjects;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.Where.Operator;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The host tasks the modules register, and the building blocks of their database conditions.
 * The conditions read the hosts table ("hosts") or the child host joined as "j_child"
 * (HostQueryConverter.CHILD_HOST_JOIN): an agent can run on the computer (it is not an ESX
 * server, VirtualType 2), it is managed (StateCode 0), its agent is online (AgentStateCode is not
 * 501), and whether it is a virtual machine protected without an agent (VirtualType 1) that is not
 * powered on (VirtualPowerState is not 2).
 */
public class HostTasks
{
    static final String HOSTS = "hosts";
    static final String CHILD = "j_child";

    static final int VIRTUAL_TYPE_AGENTLESS_VM = 1;
    static final int VIRTUAL_TYPE_ESX = 2;
    static final int POWER_STATE_ON = 2;
    static final int AGENT_STATE_OFFLINE = 501;

    private static Where eq(String table, String column, int value)
    {
        return new Where(table, column, Operator.EQUAL, Types.INTEGER, Integer.valueOf(value));
    }

    private static Where ne(String table, String column, int value)
    {
        return new Where(table, column, Operator.NOT_EQUAL, Types.INTEGER, Integer.valueOf(value));
    }

    private static Where canRunAgent(String table)
    {
        return new Where(table, "VirtualType", Operator.IS_NULL).or(ne(table, "VirtualType", VIRTUAL_TYPE_ESX));
    }

    public static final Where canRunAgentWhere = canRunAgent(HOSTS);
    public static final Where managedWhere = eq(HOSTS, "StateCode", 0);
    public static final Where hostIsOnlineWhere = ne(HOSTS, "AgentStateCode", AGENT_STATE_OFFLINE);
    public static final Where NOThostIsOnlineWhere = eq(HOSTS, "AgentStateCode", AGENT_STATE_OFFLINE);
    public static final Where hostIsAgentlessAndVmNotPoweredOn = eq(HOSTS, "VirtualType", VIRTUAL_TYPE_AGENTLESS_VM)
            .and(new Where(HOSTS, "VirtualPowerState", Operator.IS_NULL).or(ne(HOSTS, "VirtualPowerState", POWER_STATE_ON)));
    public static final Where NOThostIsAgentlessAndVmNotPoweredOn = new Where(HOSTS, "VirtualType", Operator.IS_NULL)
            .or(ne(HOSTS, "VirtualType", VIRTUAL_TYPE_AGENTLESS_VM)).or(eq(HOSTS, "VirtualPowerState", POWER_STATE_ON));

    public static final Where childCanRunAgentWhere = canRunAgent(CHILD);
    public static final Where childManagedWhere = eq(CHILD, "StateCode", 0);
    public static final Where childIsOnlineWhere = ne(CHILD, "AgentStateCode", AGENT_STATE_OFFLINE);
    public static final Where NOTchildIsOnlineWhere = eq(CHILD, "AgentStateCode", AGENT_STATE_OFFLINE);

    /** The title shown when a computer has no task. It is not a task of its own. */
    public static final HostTask NO_TASK = new HostTask.HostTaskBuilder().setCode(Integer.valueOf(0))
            .setResource(new Resource(CoreNamespace.CNS, "all.hostStates.titles.noTask"))
            .setJavaCondition((Host host, TNSession session) -> false).build();

    private static final HostTasks instance = new HostTasks();

    private final Map<Integer, HostTask> tasks = new ConcurrentSkipListMap<Integer, HostTask>();

    public static HostTasks getInstance()
    {
        return instance;
    }

    public void registerActiveHostObject(HostTask task)
    {
        tasks.put(task.getCode(), task);
    }

    public void deregisterActiveHostObject(HostTask task)
    {
        tasks.remove(task.getCode(), task);
    }

    /** The registered task of a code, or NO_TASK. */
    public HostTask getSpecificObject(int code)
    {
        HostTask task = tasks.get(Integer.valueOf(code));
        return task == null ? NO_TASK : task;
    }

    /** All registered tasks by code. */
    public List<HostTask> getAll()
    {
        return Collections.unmodifiableList(new ArrayList<HostTask>(tasks.values()));
    }

    /**
     * The tasks the loaded host has now, by code; empty when it has none.
     */
    public List<HostTask> getActiveHostTasks(Host host, TNSession session) throws SQLException
    {
        List<HostTask> active = new ArrayList<HostTask>();
        for (HostTask task : tasks.values())
        {
            if (task.appliesTo(host, session))
            {
                active.add(task);
            }
        }
        return active;
    }
}
