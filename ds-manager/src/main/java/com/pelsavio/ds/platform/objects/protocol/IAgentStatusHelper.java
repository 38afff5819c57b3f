package com.pelsavio.ds.platform.objects.protocol;

import java.util.List;

/**
 * Reads a module's part of the agent status; modules register theirs (ProtocolManager).
 */
public interface IAgentStatusHelper {

    List<ProtocolDigesterSet> getProtocolDigesterSets();

    /**
     * @return true when the part read is the module's (and the helper stored it in the status)
     */
    boolean handleStatus(IAgentStatus status, Object statusPart);
}
