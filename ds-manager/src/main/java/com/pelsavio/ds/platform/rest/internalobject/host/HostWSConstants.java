/*
 * Names integer codes and one string for host web service data in four groups: affinity states,
 * virtual types, agent types and power states, each declared as public static final constants.
 */
package com.pelsavio.ds.platform.rest.internalobject.host;

public class HostWSConstants {

    public static final String AFFINITY_TYPE_AM = "AM";

    /**
     * -1 is the only negative affinity state. The other affinity states run from 1 to 4, and none
     * uses 0.
     */
    public static final int AFFINITY_STATE_INHERITED = -1;

    public static final int AFFINITY_STATE_APPLIANCE_PREFERRED = 1;

    public static final int AFFINITY_STATE_APPLIANCE_ONLY = 2;

    public static final int AFFINITY_STATE_AGENT_PREFERRED = 3;

    public static final int AFFINITY_STATE_AGENT_ONLY = 4;

    /**
     * Virtual types run without gaps from 0 for none to 6.
     */
    public static final int VIRTUAL_TYPE_NONE = 0;

    public static final int VIRTUAL_TYPE_VM = 1;

    public static final int VIRTUAL_TYPE_ESX = 2;

    public static final int VIRTUAL_TYPE_DSVA = 3;

    public static final int VIRTUAL_TYPE_VIRTUAL_AGENT = 4;

    public static final int VIRTUAL_TYPE_VIRTUAL_AGENT_VCLOUD = 5;

    public static final int VIRTUAL_TYPE_VIRTUAL_AGENT_REMOTELY = 6;

    /**
     * AGENTTYPE_UNKNOWN also uses -1. The agent type values skip 5 and go straight from 4 to 6.
     */
    public static final int AGENTTYPE_UNKNOWN = -1;

    public static final int AGENTTYPE_AGENT = 0;

    public static final int AGENTTYPE_GATEWAY = 1;

    public static final int AGENTTYPE_HYPERVISOR = 2;

    public static final int AGENTTYPE_APPLIANCE = 3;

    public static final int AGENTTYPE_RELAY = 4;

    public static final int AGENTTYPE_LEGO_AGENT = 6;

    public static final int AGENTTYPE_LEGO_KERNEL = 7;

    public static final int AGENTTYPE_MANAGER_ONLINEHELP = 8;

    /**
     * Power states run from 0 to 3, and 0 means unknown, not off.
     */
    public static final int POWERSTATE_UNKNOWN = 0;

    public static final int POWERSTATE_OFF = 1;

    public static final int POWERSTATE_ON = 2;

    public static final int POWERSTATE_SUSPENDED = 3;

}
