package com.dranotix.manager.core.db.view;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

/**
 * A computer as the lists and pickers need it: a few columns of the hosts table (its IDs, names,
 * group, policy and kind) without the rest of the row and without its extensions.
 */
public class LightHost extends com.dranotix.persistence1.PersistentViewObject
{
    static final String[] PROPERTIES = new String[] { Host.HOSTID, Host.HOSTNAME, Host.DISPLAYNAME, Host.HOSTGROUPID, Host.SECURITYPROFILEID,
        Host.RELAYLISTID, Host.PLATFORM, Host.AGENTTYPE, Host.VIRTUALTYPE, Host.CLOUDOBJECTTYPE, Host.CLOUDINSTANCEID, Host.PARENTHOSTID,
        Host.HIDDEN };

    private transient Host host;

    public LightHost()
    {
    }

    /**
     * The light row of a computer that is loaded already.
     */
    public LightHost(Host host)
    {
        for (String property : PROPERTIES)
        {
            if (host.containsProperty(property))
            {
                putProperty(property, host.getProperty(property));
            }
        }
        this.host = host;
    }

    public String[] getPropertiesSupported()
    {
        return PROPERTIES.clone();
    }

    public SchemaTable getSchemaTable()
    {
        return Host.getSchemaTableStatic();
    }

    /**
     * The computer of the columns read (other columns at their defaults), for the rules Host
     * has for them.
     */
    private Host asHost()
    {
        if (host == null)
        {
            host = new Host();
            for (String property : PROPERTIES)
            {
                if (containsProperty(property))
                {
                    host.setProperty(property, getProperty(property));
                }
            }
        }
        return host;
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(Host.HOSTID);
    }

    public String getHostname()
    {
        return getPropertyAsString(Host.HOSTNAME);
    }

    /**
     * The computer's name: its host name.
     */
    public String getName()
    {
        return getHostname();
    }

    /**
     * The display name, or the host name when the computer has none.
     */
    public String getDisplayName()
    {
        String displayName = getPropertyAsString(Host.DISPLAYNAME);
        return displayName == null || displayName.isEmpty() ? getHostname() : displayName;
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(Host.HOSTGROUPID);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(Host.SECURITYPROFILEID);
    }

    public Integer getRelayListID()
    {
        return getPropertyAsInteger(Host.RELAYLISTID);
    }

    public String getPlatform()
    {
        return getPropertyAsString(Host.PLATFORM);
    }

    /**
     * Finds the plug-in agent type of the computer (its icon may be the plug-in's).
     */
    public void populatePluginAgentType(TNSession session)
        throws SQLException
    {
        asHost().populatePluginAgentType(session);
    }

    public String getIcon()
    {
        return asHost().getIcon();
    }

    public String toString()
    {
        return getDisplayName();
    }
}
