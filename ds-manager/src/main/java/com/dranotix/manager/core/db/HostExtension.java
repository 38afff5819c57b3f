package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.function.Supplier;

/**
 * A plug-in's part of a computer: a row of the plug-in's own table (loginspectionhosts,
 * networkhosts, ...) keyed by the computer's HostID. The plug-in's Host.HostPlugin joins it to the
 * hosts query (addJoinForExtension), hands it out through Host.getExtension(namespace) and saves it
 * with the computer (saveExtension). The extension knows the Host it belongs to (setHost).
 */
public abstract class HostExtension extends TNPersistentObject implements IHost
{
    private static final long serialVersionUID = 1L;

    /** The computer this extension belongs to, when known. */
    protected transient Host host;

    public abstract Integer getHostID();

    public abstract void setHostID(Integer hostID);

    public Host getHost()
    {
        return host;
    }

    public void setHost(Host host)
    {
        this.host = host;
    }

    // The computer's identity, for the code that hands an extension around as an IHost; empty
    // values when the computer is not known.

    public String getName()
    {
        return host == null ? "" : host.getName();
    }

    public Integer getSecurityProfileID()
    {
        return host == null ? null : host.getSecurityProfileID();
    }

    public String getAgentReportedVersion()
    {
        return host == null ? "" : host.getAgentReportedVersion();
    }

    public String getAgentReportedHostType()
    {
        return host == null ? "" : host.getAgentReportedHostType();
    }

    public boolean isDSVA()
    {
        return host != null && host.isDSVA();
    }

    public boolean isLegoAgent()
    {
        return host != null && host.isLegoAgent();
    }

    public boolean isRelayServer()
    {
        return host != null && host.isRelayServer();
    }

    public String getHostname()
    {
        return host == null ? "" : host.getHostname();
    }

    // What changes with each contact with the agent, and what the agent can do, are the
    // computer's: these go to the Host the extension belongs to (set by Host.getExtension).

    /**
     * Sets the computer's last agent communication; stored when the extension (and so the
     * computer) is saved.
     */
    public void setLastAgentCommunication(Date lastAgentCommunication)
    {
        host.setLastAgentCommunication(lastAgentCommunication);
    }

    public Host.CapabilityMap getCapabilityMapCached(TNSession session)
    {
        return host.getCapabilityMapCached(session);
    }

    public boolean agentVersionAtLeastCached(AgentVersion version)
    {
        return host.agentVersionAtLeastCached(version);
    }

    /**
     * The value that applies to the computer for one of the module's settings: the extension's
     * own value when it has one (not null and not the "inherit" value -1), else the value of the
     * computer's policy chain (chainValue, read only then), else the global value.
     *
     * @param module the module the setting belongs to
     */
    protected <T> T getEffectivePropertyValue(ModuleCode module, Supplier<T> ownValue, Supplier<T> chainValue, T globalValue,
        ILimitedContext context)
        throws SQLException
    {
        T own = ownValue.get();
        if (isSet(own))
        {
            return own;
        }
        T inherited = chainValue == null ? null : chainValue.get();
        if (isSet(inherited))
        {
            return inherited;
        }
        return globalValue;
    }

    private static boolean isSet(Object value)
    {
        return value != null && !(value instanceof Number && ((Number)value).longValue() == -1L);
    }

    /**
     * Resets the extension's values for a computer created as a copy of another (the plug-in's
     * HostPlugin.setPropertiesToNew calls it); by default nothing changes.
     */
    public void setPropertiesToNew()
    {
    }

    /**
     * Stores this row only, not the computer.
     */
    public void saveExtensionOnly(ITNSession session)
        throws SQLException
    {
        super.save(session);
    }

    /**
     * Stores the computer with all its extensions when the computer is known, otherwise this row
     * alone.
     */
    @Override
    public int save(ITNSession session)
        throws SQLException
    {
        if (host != null && session instanceof TNSession)
        {
            return host.save((TNSession)session);
        }
        saveExtensionOnly(session);
        return 1;
    }

    /**
     * The number of the computer's own setting values the filter takes in (the settings of the
     * plug-in's module). Rule overrides and assignments are counted by the plug-in itself.
     */
    public int countHostLevelSettingsNotIncludingObjectOverride(SettingFilter filter, TNSession session)
        throws SQLException
    {
        return Host.countHostLevelSettings(getHostID(), filter, session);
    }
}
