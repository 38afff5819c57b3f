package com.dranotix.manager.core.db;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

/**
 * Lets a plug-in mark some computers as its own kind of agent (registered through
 * HostManager.registerAgentTypeProvider). A host asks the registered providers in turn, and the
 * first that claims it gives the host its feature badge and icon.
 */
public abstract class AbstractAgentTypeProvider
{
    /**
     * The name of the feature shown as the computer's badge.
     */
    public abstract String getFeatureName();

    /**
     * The icon shown for computers of this agent type, or null to keep the host's own icon.
     */
    public String getIcon()
    {
        return null;
    }

    /**
     * True when the computer with this ID is an agent of this provider's type.
     */
    public abstract boolean isAgentTypeOf(Integer hostID, TNSession session) throws SQLException;
}
