package com.dranotix.manager.core.db.general;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * The policies and computers that a deletion of a security element affected (they had it
 * assigned), by key: "SecurityProfileID" and "HostID" (as the rule update appliers read it).
 */
public class EffectedIDs extends HashMap<String, Set<Integer>>
{
    private static final long serialVersionUID = 1L;

    public static final String SECURITY_PROFILE_IDS = "SecurityProfileID";
    public static final String HOST_IDS = "HostID";

    public EffectedIDs()
    {
        put(SECURITY_PROFILE_IDS, new TreeSet<Integer>());
        put(HOST_IDS, new TreeSet<Integer>());
    }

    public void addSecurityProfileID(Integer securityProfileID)
    {
        if (securityProfileID != null)
        {
            get(SECURITY_PROFILE_IDS).add(securityProfileID);
        }
    }

    public void addHostID(Integer hostID)
    {
        if (hostID != null)
        {
            get(HOST_IDS).add(hostID);
        }
    }

    public Set<Integer> getSecurityProfileIDs()
    {
        return get(SECURITY_PROFILE_IDS);
    }

    public Set<Integer> getHostIDs()
    {
        return get(HOST_IDS);
    }
}
